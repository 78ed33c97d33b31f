/*
 * Holds the views of the available-publications tab layout as final fields, each set once by the
 * constructor and never reassigned; it looks nothing up itself.
 */
package app.binding;

import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The views of layout library_tab_available_fragment, found by AvailableTabFragment.
 */
public final class AvailableViews {
    public final ConstraintLayout rootView;
    public final SearchView searchView;
    public final Spinner tagSpinner;
    public final RelativeLayout spinnerHolder;
    public final TextView emptyText;
    public final Button useCodeButton;
    public final RecyclerView recycler;

    /**
     * Stores each argument unchecked, so a null view passed in stays null in its field; every
     * parameter has a distinct type, so a misordered call fails to compile.
     */
    public AvailableViews(ConstraintLayout rootView, SearchView searchView, Spinner tagSpinner,
                          RelativeLayout spinnerHolder, TextView emptyText, Button useCodeButton,
                          RecyclerView recycler) {
        this.rootView = rootView;
        this.searchView = searchView;
        this.tagSpinner = tagSpinner;
        this.spinnerHolder = spinnerHolder;
        this.emptyText = emptyText;
        this.useCodeButton = useCodeButton;
        this.recycler = recycler;
    }
}
