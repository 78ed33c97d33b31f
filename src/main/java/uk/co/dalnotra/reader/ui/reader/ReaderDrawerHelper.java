package uk.co.dalnotra.reader.ui.reader;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.sync.NoteStore;
import util.KeyboardUtils;

import uk.nimbl.hackneyvs.R;

/**
 * Helper managing the reader's navigation drawer, if there is one.
 */
public final class ReaderDrawerHelper extends DrawerLayout.SimpleDrawerListener {
    public DrawerHost host;
    public DrawerLayout drawer;
    public boolean drawerDisabled;
    public ActionBarDrawerToggle toggle;

    @Override
    public void onDrawerClosed(View drawerView) {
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
                activity.sidebarView.closeNoteEditor();
            }
        }
    }

    /** Hide the currently shown drawer view. */
    public void hideDrawer() {
        if (!drawerDisabled) {
            drawer.closeDrawers();
        }
    }

    /** Create a new reader drawer helper, optionally without a drawer. */
    public ReaderDrawerHelper(Activity activity, DrawerLayout drawer, Toolbar toolbar) {
        this.drawer = drawer;

        // Phone and tablet layouts may lack a drawer, and then every drawer call is skipped.
        this.drawerDisabled = drawer == null;
        if (!drawerDisabled) {
            toggle = new ActionBarDrawerToggle(activity, drawer, toolbar, R.string.reader_drawer_open, R.string.reader_drawer_close);
            this.drawer.addDrawerListener(toggle);
            this.drawer.addDrawerListener(this);
        }
    }

    /**
     * Callbacks made by the drawer helper class.
     */
    public interface DrawerHost {
    }
}
