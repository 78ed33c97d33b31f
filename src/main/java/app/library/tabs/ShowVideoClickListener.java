/*
 * Starts the welcome video activity when the dialog's positive button is pressed, passing the
 * chosen URL as the "url" extra.
 */
package app.library.tabs;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import app.reader.ReaderPrefs;

import uk.co.dalnotra.reader.ui.library.WelcomeVideoActivity;

/**
 * Listener for displaying the welcome video.
 */
public final class ShowVideoClickListener implements DialogInterface.OnClickListener
{
    public final WelcomeVideoDialog dialog;

    public ShowVideoClickListener(WelcomeVideoDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        // Null once the dialog is detached from its activity, in which case the click does
        // nothing.
        FragmentActivity ctx = this.dialog.getActivity();
        if (ctx != null)
        {
            // A stored URL wins; only when none is stored does the dialog's "initial-url" argument
            // supply it.
            String videoUrl = ReaderPrefs.getWelcomeVideoUrl(ctx);
            if (videoUrl == null)
                videoUrl = this.dialog.getArguments().getString("initial-url");
            this.dialog.startActivity(new Intent(ctx,  WelcomeVideoActivity.class).putExtra("url", videoUrl));
        }
    }
}
