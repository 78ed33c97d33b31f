/*
 * Builds an alert asking whether to show the welcome video. The positive button hands off to
 * ShowVideoClickListener, and any dismissal records that the offer was made.
 */
package app.library.tabs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.reader.ReaderPrefs;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.nimbl.hackneyvs.R;

/**
 * Offers to show the welcome video.
 */
public class WelcomeVideoDialog extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Context ctx = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // A title saved under "welcome-video-title" in the "reader" preferences replaces the
        // default, which is formatted with the app name.
        String title = ctx.getSharedPreferences("reader", Context.MODE_PRIVATE).getString("welcome-video-title", null);
        if (title == null)
            title = ctx.getString(R.string.library_welcome_video_default_title, ctx.getString(R.string.app_name));
        builder.setTitle(title);
        builder.setMessage(R.string.library_welcome_video_intro_text);
        builder.setPositiveButton(R.string.library_welcome_video_show, new ShowVideoClickListener(this));
        builder.setNegativeButton(R.string.library_welcome_video_close, null);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        super.onDismiss(dialogInterface);
        // Runs on every dismissal, whichever button was pressed or if the dialog was cancelled, so
        // the offer is recorded either way.
        ReaderPrefs.setHaveOfferedWelcomeVideo(BearApplication.instance, true);
    }
}
