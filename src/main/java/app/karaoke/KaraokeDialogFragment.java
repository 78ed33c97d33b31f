package app.karaoke;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.l_2;

import uk.nimbl.hackneyvs.R;

public class KaraokeDialogFragment extends l_2 {

    @Override
    public final Dialog l0() {
        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = i().getLayoutInflater();

        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(i());
        // Inflated without a parent, since the dialog built below hosts the view.
        View view = inflater.inflate(R.layout.blob_karaoke_read_on_fragment, null);
        builder.a.q = view;
        builder.e(R.string.now_read_on);
        builder.d(R.string.dialog_ok, null);
        // Create the AlertDialog object and return it
        return builder.a();
    }
}
