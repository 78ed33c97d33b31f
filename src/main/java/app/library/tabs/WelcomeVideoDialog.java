package app.library.tabs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.b_2;
import androidx.fragment.app.l_2;

import app.reader.ReaderPrefs;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.nimbl.hackneyvs.R;

/**
 * Offers to show the welcome video.
 */
public class WelcomeVideoDialog extends l_2
{
    @Override
    public Dialog l0()
    {
        Context ctx = this.i();
        b_2.a_2 builder = new b_2.a_2(ctx);
        // A title stored in the "reader" preferences overrides the default built from the app
        // name.
        String title = ctx.getSharedPreferences("reader", 0).getString("welcome-video-title", null);
        if (title == null)
            title = ctx.getString(R.string.library_welcome_video_default_title, ctx.getString(R.string.app_name));
        builder.a.e = title;
        builder.b(R.string.library_welcome_video_intro_text);
        builder.d(R.string.library_welcome_video_show, new ShowVideoClickListener(this));
        // The close button has no listener; it just dismisses the dialog.
        builder.c(R.string.library_welcome_video_close);
        return builder.a();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        super.onDismiss(dialogInterface);
        // Runs on every dismissal, whichever button was pressed, so the offer is recorded as made
        // either way.
        ReaderPrefs.setHaveOfferedWelcomeVideo(BearApplication.instance, true);
    }
}
