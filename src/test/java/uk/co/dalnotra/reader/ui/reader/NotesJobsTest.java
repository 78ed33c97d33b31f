/*
 * Exercises notes in the reader through helpers from ReaderTestBase. A note is added from the
 * toolbar menu, written in the sidebar's note editor, shown as an icon on its page and listed in
 * the chapter contents and the global note list. It is then synced to the server, edited and
 * deleted. Each test checks both the screen and, through stored, the notes table of the app's
 * database, whose rows are still there after the reader is reopened.
 */
package uk.co.dalnotra.reader.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.dalnotra.reader.TestSupport.post;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import app.sync.DatabaseHolder;
import uk.co.dalnotra.reader.TestSupport;
import uk.nimbl.hackneyvs.R;

/** Notes in the reader (issue 9): added from the toolbar, opened from the page, the contents and the list. */
@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest extends ReaderTestBase {

    private NoteEditorView editor() {
        return reader.sidebarView.noteEditorView;
    }

    /** Writes in the open editor and taps one of its buttons. */
    private void write(String text, int button) {
        editor().editText.setText(text);
        tap(editor().findViewById(button));
    }

    /** The note icons on the page the pager shows. */
    private ViewGroup icons() {
        // The holder has one child per mark icon, so its child count is the number of marks on the
        // page in view.
        return pages().adapter.holders.get(pages().pager.getCurrentItem()).marksHolder;
    }

    /** The stored notes of the demo: page id and text (null once deleted for sync). */
    private static List<String> stored() {
        // Rows become page=note; pieces that are then split on the semicolon. Worked example: no
        // rows gives the empty string, which splits to a list of one empty string; a null note
        // appends the word null; split drops the trailing empty piece, so one row gives a one-item
        // list.
        StringBuilder out = new StringBuilder();
        try (Cursor c = DatabaseHolder.getInstance().getReadableDatabase().rawQuery(
                "SELECT page_id, note FROM notes WHERE publication_code = 'demo' ORDER BY page_id", null)) {
            while (c.moveToNext()) out.append(c.getString(0)).append('=').append(c.getString(1)).append(';');
        }
        return Arrays.asList(out.toString().split(";"));
    }

    @Test
    public void aNoteAddedFromTheToolbarIsWrittenSavedAndStaysAfterReopening() throws Exception {
        open("ch1/p2.html");
        menu(R.id.reader_menu_add_note);
        assertTrue(drawerOpen());
        // Adding a note opens the drawer straight on the editor, with empty text.
        assertEquals(SidebarView.SidebarPane.SHOWING_NOTE_EDITOR, reader.sidebarView.currentPane);
        assertEquals("", editor().editText.getText().toString());
        write("Listen twice", R.id.reader_note_editor_btn_done);
        // Done sends the sidebar back to the chapter list.
        assertEquals(SidebarView.SidebarPane.SHOWING_CHAPTER_LIST, reader.sidebarView.currentPane);
        TestSupport.waitUntil(() -> icons().getChildCount() == 1);
        assertEquals(List.of("ch1/p2.html=Listen twice"), stored());
        comeBack(); // its sync takes the note to the server, which gives it an id
        // The wait ends only once the server's id has been written back into the local row.
        TestSupport.waitUntil(() -> DatabaseUtils.longForQuery(DatabaseHolder.getInstance().getReadableDatabase(),
                "SELECT count(*) FROM notes WHERE server_id IS NOT NULL", null) == 1);
        // Reads the demo's tracking data back from the server to confirm it holds the text.
        assertTrue(post("submit-tracking-data-2", "publication_code", "demo").body.contains("Listen twice"));

        controller.pause().stop().destroy();
        open("ch1/p2.html");
        // After reopening, the icon is there at once, without waiting.
        assertEquals(1, icons().getChildCount());
        showContents(0);
        assertEquals(List.of("Listen twice"), rows(reader.chapterContentsView.noteList));
    }

    /** Opens the drawer on the contents of a chapter. */
    private void showContents(int chapter) {
        reader.drawerController.drawer.open();
        tap(row(reader.chapterListView, chapter).findViewById(R.id.reader_chapter_list_view_button));
    }

    @Test
    public void anExistingNoteOpensWithItsTextFromThePageTheContentsAndTheList() throws Exception {
        // Puts a note on the server as if it had been written elsewhere, before the reader opens.
        post("submit-tracking-data-2", "publication_code", "demo", "notes",
                "[{\"client_id\":1,\"page_id\":\"ch2/p1.html\",\"content\":\"Watch the film\",\"timestamp\":1700000000}]");
        open("ch1/p1.html"); // its sync brings the note written on another device
        menu(R.id.reader_menu_add_note);
        write("Read aloud", R.id.reader_note_editor_btn_done);
        tap(footer(R.id.reader_chapter_list_footer_notes_item));
        TestSupport.waitUntil(() -> rows(globalNotes()).size() == 4);
        // Each chapter's title is followed by its notes, in chapter order.
        assertEquals(List.of("Reading", "Read aloud", "Media", "Watch the film"), rows(globalNotes()));

        tap(findText(globalNotes(), "Watch the film"));
        // Tapping a note in the list moves to its page and opens it in the editor.
        assertEquals("ch2/p1.html", reader.currentPage.id);
        assertEquals("Watch the film", editor().editText.getText().toString());
        tap(editor().findViewById(R.id.reader_note_editor_btn_done)); // unchanged: kept as it is
        assertEquals(SidebarView.SidebarPane.SHOWING_GLOBAL_NOTES, reader.sidebarView.currentPane);
        // The first back closes the notes pane and the second closes the drawer, leaving the page
        // in view.
        back();
        back();

        // The page's only icon opens the same note.
        tap(icons().getChildAt(0));
        assertEquals("Watch the film", editor().editText.getText().toString());
        write("Watch the film again", R.id.reader_note_editor_btn_done);
        showContents(1);
        // Waits for the contents list to show the edited text.
        TestSupport.waitUntil(() -> rows(reader.chapterContentsView.noteList).equals(List.of("Watch the film again")));
        tap(findText(reader.chapterContentsView.noteList, "Watch the film again"));
        assertEquals("Watch the film again", editor().editText.getText().toString());
        tap(editor().findViewById(R.id.reader_note_editor_btn_delete));
        TestSupport.waitUntil(() -> icons().getChildCount() == 0);
        // A note the server knows is kept without text, so the deletion travels in the sync.
        assertEquals(List.of("ch1/p1.html=Read aloud", "ch2/p1.html=null"), stored());
    }

    private RecyclerView globalNotes() {
        return ((GlobalNoteListView) reader.findViewById(R.id.reader_global_notes_view)).recyclerView;
    }

    @Test
    public void anEmptyNoteIsDeleted() {
        open("ch1/p1.html");
        menu(R.id.reader_menu_add_note);
        // With only whitespace, Done deletes the note instead of saving it.
        write("  ", R.id.reader_note_editor_btn_done);
        menu(R.id.reader_menu_add_note);
        reader.drawerController.hideDrawer(); // closing the drawer drops a new note left empty
        frames();
        assertEquals(SidebarView.SidebarPane.SHOWING_CHAPTER_LIST, reader.sidebarView.currentPane);
        // Neither note leaves a row, so stored gives its result for no rows.
        TestSupport.waitUntil(() -> stored().equals(List.of("")));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void aNoteIsAddedOnThePinnedLayoutToo() {
        // On a large landscape screen the sidebar is pinned, so the menu item shows the editor
        // without any drawer.
        open("ch2/p1.html");
        menu(R.id.reader_menu_add_note);
        assertEquals(SidebarView.SidebarPane.SHOWING_NOTE_EDITOR, reader.sidebarView.currentPane);
        write("On a big screen", R.id.reader_note_editor_btn_done);
        TestSupport.waitUntil(() -> icons().getChildCount() == 1);
    }
}
