/*
 * Exercises pagemarks through the toolbar's pagemark dialog, the icons on the page, the global
 * pagemark list with its confirm-to-remove dialogs, and the chunk list of a publication whose
 * contents go down to chunks. The helpers come from ReaderTestBase. Each call to pagemarkDialog
 * opens the menu again, so the dialog shows the marks of whichever page is current at that moment.
 */
package uk.co.dalnotra.reader.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import uk.co.dalnotra.reader.TestSupport;
import uk.nimbl.hackneyvs.R;

/** Pagemarks in the reader (issue 9): set and unset from the toolbar, shown on the page and listed. */
@RunWith(RobolectricTestRunner.class)
public class PagemarksJobsTest extends ReaderTestBase {

    /** The toolbar's pagemark dialog on the current page. */
    private ListView pagemarkDialog() {
        menu(R.id.reader_menu_add_pagemark);
        ListView marks = ((AlertDialog) dialog("pagemark").getDialog()).getListView();
        frames();
        return marks;
    }

    private void tapMark(ListView marks, String label) {
        // The child index stands for the adapter position, which holds only while the list's first
        // row is its first item; a label that is not found gives -1.
        int position = texts(marks).indexOf(label);
        marks.performItemClick(marks.getChildAt(position), position, marks.getItemIdAtPosition(position));
        frames();
    }

    /** The pagemark icons on the page the pager shows. */
    private ViewGroup icons() {
        // One child per mark icon on the page in view.
        return pages().adapter.holders.get(pages().pager.getCurrentItem()).marksHolder;
    }

    private RecyclerView globalPagemarks() {
        return ((GlobalPagemarkListView) reader.findViewById(R.id.reader_global_pagemarks_view)).recyclerView;
    }

    @Test
    public void aPagemarkIsSetAndUnsetThroughTheToolbarDialog() {
        open("ch1/p3.html");
        ListView marks = pagemarkDialog();
        // The six labels, in order; tapping a label sets that mark on the current page.
        assertEquals(List.of("I know this", "Needs work", "Important", "Ignore", "Test me", "Ask for help"), texts(marks));
        tapMark(marks, "Important");
        TestSupport.waitUntil(() -> icons().getChildCount() == 1);

        ListView again = pagemarkDialog();
        // The row of the mark that is set, Important at index 2, gets a colour background; the
        // other rows do not.
        TestSupport.waitUntil(() -> again.getChildAt(2).getBackground() instanceof ColorDrawable);
        assertFalse(again.getChildAt(1).getBackground() instanceof ColorDrawable);
        // Tapping the label that is already set unsets it.
        tapMark(again, "Important");
        TestSupport.waitUntil(() -> icons().getChildCount() == 0);
    }

    @Test
    public void pagemarksAreListedByChapterAndRemovedAfterConfirming() {
        open("ch1/p1.html");
        // Each mark goes on the page current when its dialog opens: Ask for help on ch1/p1.html,
        // then Test me on ch2/p2.html.
        tapMark(pagemarkDialog(), "Ask for help");
        followLink("bear:ch2/p2.html");
        tapMark(pagemarkDialog(), "Test me");
        TestSupport.waitUntil(() -> icons().getChildCount() == 1);

        reader.drawerController.drawer.open();
        tap(footer(R.id.reader_chapter_list_footer_pagemarks_item));
        TestSupport.waitUntil(() -> rows(globalPagemarks()).size() == 4);
        // Each chapter's title comes before its pagemark's row; tapping the first row goes to
        // ch1/p1.html and closes the drawer.
        assertEquals(List.of("Reading", "Remove", "Media", "Remove"), rows(globalPagemarks()));
        tap(row(globalPagemarks(), 0));
        assertEquals("ch1/p1.html", reader.currentPage.id);
        assertFalse(drawerOpen());

        tap(icons().getChildAt(0));
        // The page icon asks for confirmation first, naming the mark in the question.
        AlertDialog confirm = (AlertDialog) dialog("confirmdialog").getDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("Remove the pagemark \"Ask for help\" from this page?"));
        tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        TestSupport.waitUntil(() -> icons().getChildCount() == 0);
        // A chapter left with no pagemarks drops out of the list.
        TestSupport.waitUntil(() -> rows(globalPagemarks()).equals(List.of("Media", "Remove")));

        // The close button in the first row, once confirmed, removes the last pagemark and the
        // list empties.
        tap(row(globalPagemarks(), 0).findViewById(R.id.reader_pagemark_list_item_close_button));
        tap(((AlertDialog) dialog("confirmdialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        TestSupport.waitUntil(() -> rows(globalPagemarks()).isEmpty());
    }

    @Test
    public void theContentsOfAPageGrainedPublicationListItsChunksWithTheirPagemarks() {
        // Signs in as another user and installs a second publication whose contents are listed by
        // chunk.
        TestSupport.signIn("full@example.com", "full123");
        TestSupport.installPublication("extra");
        open(readerIntent("extra", null));
        reader.drawerController.drawer.open();
        tap(row(reader.chapterListView, 0).findViewById(R.id.reader_chapter_list_view_button));
        RecyclerView chunks = reader.chapterContentsView.chunkList;
        assertEquals(List.of("One more exercise"), rows(chunks));
        // The chunk being read is activated; its pagemark view stays INVISIBLE, which keeps its
        // space, until a mark is set.
        assertTrue(row(chunks, 0).isActivated());
        View mark = row(chunks, 0).findViewById(R.id.reader_chapter_contents_chunk_item_pagemark);
        assertEquals(View.INVISIBLE, mark.getVisibility());

        tapMark(pagemarkDialog(), "Needs work");
        // The test holds the view found before marking, so it passes only if that row is updated
        // in place.
        TestSupport.waitUntil(() -> mark.getVisibility() == View.VISIBLE);
        // Tapping the chunk moves to x1/p1.html and closes the drawer.
        tap(row(chunks, 0));
        assertEquals("x1/p1.html", reader.currentPage.id);
        assertFalse(drawerOpen());
    }
}
