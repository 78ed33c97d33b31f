/*
 * Closes the welcome video activity when a view this listener is attached to is clicked, by
 * calling finish on the held activity.
 */
package app.library.tabs;

import android.view.View;

import uk.co.dalnotra.reader.ui.library.WelcomeVideoActivity;

public final class FinishActivityListener implements View.OnClickListener
{
    public final WelcomeVideoActivity activity;

    public FinishActivityListener(WelcomeVideoActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.finish();
    }
}
