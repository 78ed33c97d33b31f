/*
 * Dialog button listener that only dismisses the dialog it belongs to.
 */
package reader.notification;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {

    public void onClick (DialogInterface dialog, int which) { dialog.dismiss(); }
}
