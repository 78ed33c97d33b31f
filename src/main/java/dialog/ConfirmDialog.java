package dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks to confirm an action. Arguments: "title" (string id), "message" (string id) or
 * "message-str" (text), "action" (string id of the confirm button) and "extra" (a Bundle handed to
 * the subclass through getExtra()). Subclasses do the action in onConfirm() and may give an icon.
 */
public class ConfirmDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(args.getInt("title"));
        // Literal text takes precedence over a string id when both arguments are given.
        String message = args.getString("message-str");
        if (message != null) {
            builder.setMessage(message);
        } else {
            builder.setMessage(args.getInt("message"));
        }
        // A null icon from getIcon() means the dialog shows no icon.
        builder.setIcon(getIcon());
        // Without "action" (the reader's pagemark removal) the confirm button reads OK.
        builder.setPositiveButton(args.getInt("action", android.R.string.ok), new ConfirmClickListener());
        // Cancel only dismisses the dialog; onConfirm() is not called.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    /**
     * Null when no "extra" bundle was passed in the arguments.
     */
    public Bundle getExtra() {
        return requireArguments().getBundle("extra");
    }

    /**
     * No icon unless a subclass gives one.
     */
    public Drawable getIcon() {
        return null;
    }

    /**
     * Does nothing here; subclasses override it to carry out the confirmed action.
     */
    public void onConfirm() {
    }

    public final class ConfirmClickListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // Runs the subclass action. The AlertDialog closes on its own after a button click.
            onConfirm();
        }
    }
}
