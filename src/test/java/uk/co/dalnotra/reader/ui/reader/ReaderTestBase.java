package uk.co.dalnotra.reader.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import concurrency.ExecutorHolder;
import pager.PagesFragment;
import stubs.MobapiStub;
import uk.co.dalnotra.reader.TestSupport;
import uk.co.dalnotra.reader.ui.BearWebView;
import uk.nimbl.hackneyvs.R;

/**
 * The stub server, the signed-in demo@example.com with the stub's "demo" publication installed, and the
 * reader on it: shared by the reader, notes and pagemarks job tests. Robolectric neither draws frames nor
 * runs page scripts, so frames() plays the frames (layout passes, drawer slides) and the tests call what a
 * page's script or link would.
 */
public abstract class ReaderTestBase {
    protected MobapiStub server;
    protected ActivityController<ReaderActivity> controller;
    protected ReaderActivity reader;
    /** The views of the fragments shown over the pages since the reader opened, by tag (they may be gone again). */
    protected final Map<String, View> overlays = new HashMap<>();

    @Before
    public void installDemo() {
        ExecutorHolder.executor = null; // a fresh pool: an earlier test's work must not hold this one's syncs
        server = TestSupport.startServer();
        TestSupport.signIn("demo@example.com", "demo123");
        TestSupport.installPublication("demo");
    }

    @After
    public void closeReader() {
        // Stops its periodic sync; the server stops once no sync is under way.
        if (controller != null && !reader.isDestroyed()) controller.pause().stop().destroy();
        // Waits for any sync still under way, so the server is not stopped mid-request.
        TestSupport.waitSynced();
        server.stop();
    }

    protected Intent readerIntent(String code, String pageId) {
        Intent intent = new Intent(TestSupport.context(), ReaderActivity.class).putExtra("fs_publication_code", code);
        // Without a page id the extra is left out, not set to null.
        return pageId == null ? intent : intent.putExtra("page_id", pageId);
    }

    /** Opens the reader as the details screen does, and waits for its data. */
    protected ReaderActivity open(Intent intent) {
        controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        reader = controller.get();
        overlays.clear();
        // Registered after setup, so fragment views created during setup are not recorded.
        reader.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                // Only fragments in the pages container count as overlays. A fragment added again
                // with the same tag replaces the entry.
                if (f.getId() == R.id.reader_pages_container) overlays.put(f.getTag(), v);
            }
        }, false);
        waitLoaded();
        return reader;
    }

    protected ReaderActivity open(String pageId) {
        return open(readerIntent("demo", pageId));
    }

    /** Until the reader's four loaders have delivered. */
    protected void waitLoaded() {
        // All four must have delivered; any one alone leaves the views half filled.
        TestSupport.waitUntil(() -> reader.progressLoader.hasLoadedProgress && reader.chapterContentsView.notesData != null
                && reader.chapterContentsView.performanceData != null && reader.chapterContentsView.chunkAdapter.pagemarkLookup != null);
        frames();
    }

    /** Plays half a second of frames: layout passes and the drawer's slide. */
    protected void frames() {
        // 30 frames of 16 ms each make 480 ms, about half a second at 60 frames per second.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Robolectric draws no frames, so the drawer's slide only advances through
            // computeScroll.
            if (reader != null && reader.drawerController.drawer != null) reader.drawerController.drawer.computeScroll();
        }
    }

    protected PagesFragment pages() {
        return (PagesFragment) reader.getSupportFragmentManager().findFragmentByTag("page");
    }

    /** The WebView of the page the pager shows. */
    protected BearWebView pageView() {
        PagesFragment pages = pages();
        // Holders are indexed by pager position; the current item must already have one.
        return pages.adapter.holders.get(pages.pager.getCurrentItem()).webView;
    }

    /** Plays a link the page follows: the WebView hands it to its client, as on a device. */
    protected void followLink(String url) {
        WebView view = pageView();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        frames();
    }

    /** The back key, which reaches onBackPressed on a device. */
    protected void back() {
        reader.onBackPressed();
        frames();
    }

    protected boolean drawerOpen() {
        return reader.drawerController.drawer.isOpen();
    }

    /** The row view at a position of a list, after a layout pass. */
    protected View row(RecyclerView list, int position) {
        // A RecyclerView creates holders only in a layout pass, so one is run first.
        frames();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** The footer row below the chapter list. */
    protected View footer(int id) {
        // The footer is the row just after the last chapter, at index equal to the chapter count.
        return row(reader.chapterListView, reader.publication.getChapters().size()).findViewById(id);
    }

    protected void tap(View view) {
        view.performClick();
        frames();
    }

    /** Taps a menu item of the toolbar that carries the menu: the appbar, or the sidebar's on pinned layouts. */
    protected void menu(int id) {
        Toolbar appbar = reader.findViewById(R.id.reader_appbar);
        Toolbar toolbar = appbar != null ? appbar : reader.findViewById(R.id.reader_sidebar_header_toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
        frames();
    }

    /** The texts of a list's rows. */
    protected List<String> rows(RecyclerView list) {
        frames();
        List<String> out = new ArrayList<>();
        // Only the rows laid out now are read, not every item of the adapter.
        for (int i = 0; i < list.getChildCount(); i++) out.addAll(texts(list.getChildAt(i)));
        return out;
    }

    protected <T extends DialogFragment> T dialog(String tag) {
        frames();
        // The cast is unchecked: a wrong type fails where the caller uses the result.
        return (T) reader.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The texts of the views under a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Only a TextView's own visibility is checked, so texts under a hidden group are still
        // collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The clickable view under a view that shows a text (or holds the view that does). */
    protected static View findText(View view, String text) {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The text must match exactly one view; the failure message names the text.
        assertEquals(text, 1, found.size());
        View clickable = found.get(0);
        while (!clickable.isClickable()) clickable = (View) clickable.getParent();
        return clickable;
    }

    /** The first view of a class under a view. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Another device completes the demo's tasks at the server. */
    protected void completeElsewhere(String... taskIds) throws Exception {
        StringBuilder progress = new StringBuilder("[");
        // A comma goes before every entry but the first. Ids "a" and "b" give
        // [{"task_id":"a",...},{"task_id":"b",...}].
        for (String id : taskIds) progress.append(progress.length() > 1 ? "," : "").append("{\"task_id\":\"").append(id).append("\",\"is_completed\":true}");
        TestSupport.post("submit-tracking-data-2", "publication_code", "demo", "progress", progress + "]");
    }

    /** The user comes back to the reader: pause and resume, which starts the periodic sync. */
    protected void comeBack() {
        // Resuming restarts the periodic sync, and idle() runs the work that resume posted.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
