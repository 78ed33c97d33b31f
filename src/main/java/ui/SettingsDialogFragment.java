package ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.reader.ReaderPrefs;
import uk.nimbl.hackneyvs.R;

/**
 * Reader settings: the text size of publication pages, kept as the grade offset ("grade-offset"
 * in the reader prefs, -range..range with range = pager_grade_semi_range). OK stores it and
 * recreates the activity, so the pages are shown again at the new size.
 */
public class SettingsDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        final int range = activity.getResources().getInteger(R.integer.pager_grade_semi_range);
        final SeekBar seekBar = new SeekBar(activity);
        // Progress runs 0..2*range and the offset is progress - range; with range 3, progress 0..6
        // means offset -3..3, and the middle (3) is offset 0.
        seekBar.setMax(2 * range);
        seekBar.setProgress(ReaderPrefs.getGradeOffset(activity) + range);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.reader_text_size);
        builder.setView(seekBar);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The offset is stored before recreate(), because the recreated activity reads it
                // back as it builds its pages again.
                ReaderPrefs.getPrefs(activity).edit().putInt("grade-offset", seekBar.getProgress() - range).apply();
                activity.recreate();
            }
        });
        // Cancel only closes the dialog: the stored offset is unchanged and nothing is recreated.
        builder.setNegativeButton(R.string.dialog_cancel, null);
        return builder.create();
    }
}
