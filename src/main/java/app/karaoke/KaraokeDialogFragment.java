/*
 * Builds the read-on alert dialog from an inflated layout, with a title and an OK button; the OK
 * button has no listener, so pressing it only dismisses the dialog.
 */
package app.karaoke;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import uk.nimbl.hackneyvs.R;

public class KaraokeDialogFragment extends DialogFragment {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = getActivity().getLayoutInflater();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with no parent because the builder, not a container, hosts the view.
        View view = inflater.inflate(R.layout.blob_karaoke_read_on_fragment, null);
        builder.setView(view);
        builder.setTitle(R.string.now_read_on);
        builder.setPositiveButton(R.string.dialog_ok, null);
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
