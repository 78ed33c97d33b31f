package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import uk.nimbl.hackneyvs.R;

/**
 * Shows simple titled messages (errors, info) as alert dialog fragments with an OK button, so
 * they survive configuration changes.
 */
public final class DialogUtils {

    /**
     * Shows a dialog with a title and a message, which may be null.
     */
    public static void show(FragmentManager fm, String title, String message) {
        // Title and message go in the arguments so the recreated fragment can rebuild the dialog
        // after a configuration change.
        MessageDialogFragment dialog = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        dialog.setArguments(args);
        // Every call adds a new fragment under the same tag; an earlier dialog with that tag is
        // not replaced.
        dialog.show(fm, "messagedialog");
    }

    public static void showMessage(FragmentManager fm, String title, String message) {
        show(fm, title, message);
    }

    /**
     * Error dialogs look exactly like message dialogs; all variants go through show.
     */
    public static void showErrorDialog(FragmentManager fm, String title, String message) {
        show(fm, title, message);
    }

    public static void showErrorDialog(FragmentActivity activity, String title, String message) {
        show(activity.getSupportFragmentManager(), title, message);
    }

    public static void showMessageFromFragment(FragmentActivity activity, String title, String message) {
        show(activity.getSupportFragmentManager(), title, message);
    }

    /**
     * Builds the dialog from the "title" and "message" arguments; OK just dismisses it.
     */
    public static class MessageDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Throws IllegalStateException if the fragment was created without arguments rather
            // than through show.
            Bundle args = requireArguments();
            // A null click listener still dismisses the dialog on OK. A null message shows the
            // title only.
            return new AlertDialog.Builder(requireActivity())
                    .setTitle(args.getString("title"))
                    .setMessage(args.getString("message"))
                    .setPositiveButton(R.string.dialog_ok, null)
                    .create();
        }
    }
}
