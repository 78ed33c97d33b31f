package uk.co.dalnotra.reader.ui.reader;

/** Callback implementation for the sidebar view. */
public final class SidebarCallbacks implements SidebarView.NoteEditorViewFactory {
    /**
     * This class stores the activity for the sidebar; no callback methods are declared here.
     */
    public final ReaderActivity activity;

    public SidebarCallbacks(ReaderActivity activity) {
        this.activity = activity;
    }
}
