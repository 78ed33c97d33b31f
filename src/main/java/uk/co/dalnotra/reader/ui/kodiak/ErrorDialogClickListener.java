/*
 * Button listener for the Kodiak error dialog that ends the dialog's activity with RESULT_CANCELED
 * when pressed.
 */
package uk.co.dalnotra.reader.ui.kodiak;

import android.app.Activity;
import android.content.DialogInterface;

public final class ErrorDialogClickListener implements DialogInterface.OnClickListener {
    
    
    public final KodiakActivity.ErrorDialogFragment dialog;
    
    
    public ErrorDialogClickListener (KodiakActivity.ErrorDialogFragment dialog) {
        this.dialog = dialog;
    }
    
    
    @Override
    public final void onClick (DialogInterface dialogInterface, int which) {
        // Closes the activity once the error has been acknowledged.
        Activity activity = dialog.getActivity();
        // getActivity is null once the fragment is detached, and the click then does nothing.
        if (activity != null) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    }
}
