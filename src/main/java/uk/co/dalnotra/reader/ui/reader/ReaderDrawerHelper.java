package uk.co.dalnotra.reader.ui.reader;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.sync.NoteStore;
import util.KeyboardUtils;

/**
 * Helper managing the reader's navigation drawer, if there is one.
 */
public final class ReaderDrawerHelper extends DrawerLayout.f_2 {
    public DrawerHost host;
    public DrawerLayout drawer;
    public boolean drawerDisabled;
    public e.c_2 toggle;

    @Override
    public void b() {
        DrawerHost host = this.host;
        if (host != null) {
            SidebarView sidebar = (SidebarView)host;
            KeyboardUtils.hideKeyboard(sidebar);

            NoteEditorView editor = sidebar.noteEditorView;

            // If a note is being edited, not yet saved and its text is empty, delete the note.
            if (editor != null && !editor.saving && editor.getNoteText().isEmpty()) {
                // saving is set first so the editor's buttons cannot act a second time on the same
                // note.
                editor.saving = true;
                ReaderActivity activity = (ReaderActivity) editor.host;
                NoteStore.deleteNote(activity.publicationCode, editor.noteId);
                activity.closeNoteEditor();
            }
        }
    }

    /** Hide the currently shown drawer view. */
    public void hideDrawer() {
        if (!drawerDisabled) {
            drawer.d(false);
        }
    }

    /** Create a new reader drawer helper, optionally without a drawer. */
    public ReaderDrawerHelper(Activity activity, DrawerLayout drawer, Toolbar toolbar) {
        this.drawer = drawer;

        // Phone and tablet layouts may lack a drawer, and then every drawer call is skipped.
        this.drawerDisabled = drawer == null;
        if (!drawerDisabled) {
            toggle = new e.c_2(activity, drawer, toolbar);
            this.drawer.a(toggle);
            this.drawer.a(this);
        }
    }

    /**
     * Callbacks made by the drawer helper class.
     */
    public interface DrawerHost {
    }
}
