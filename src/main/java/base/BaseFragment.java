package base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A fragment that acts on the publication codes of its arguments once, when it is first created
 * (not again when recreated from saved state).
 */
public class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is non-null on recreation, for example after rotation or process
        // restore, so codes are synced only once.
        if (savedInstanceState == null) {
            syncPublicationCodes();
        }
    }

    /**
     * Does nothing by default; subclasses override it.
     */
    public void syncPublicationCodes() {
    }
}
