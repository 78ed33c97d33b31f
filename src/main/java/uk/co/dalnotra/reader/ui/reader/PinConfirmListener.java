/*
 * Handles the PIN dialog's OK button. When the hosting ReaderActivity still exists and the typed
 * text equals a fixed code, it opens the developer menu through the activity's menu controller;
 * otherwise nothing happens.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.DialogInterface;
import android.widget.EditText;

public final class PinConfirmListener implements DialogInterface.OnClickListener {
  public final ToolbarController.PinDialogFragment fragment;
  public final EditText text;

  public PinConfirmListener(ToolbarController.PinDialogFragment fragment, EditText text) {
    this.fragment = fragment;
    this.text = text;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    ReaderActivity activity = (ReaderActivity) fragment.getActivity();
    if (activity == null) {
      return;
    }
    String expect = "6830";
    if (text.getText().toString().equals(expect)) {
      activity.menuController.showDevelMenu();
    }
  }
}
