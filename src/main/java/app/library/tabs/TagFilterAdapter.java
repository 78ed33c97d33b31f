package app.library.tabs;

import android.content.Context;
import android.widget.ArrayAdapter;

import app.sync.TagStore;

/**
 * Entries of the tag filter spinner; each shows its label (TagLabel.toString()).
 */
public final class TagFilterAdapter extends ArrayAdapter<TagStore.TagLabel> {
    public TagFilterAdapter(Context context) {
        // The adapter starts empty. The first layout draws the closed spinner, the dropdown
        // resource draws each open row.
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
