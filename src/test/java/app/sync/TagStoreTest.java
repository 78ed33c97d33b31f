package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.AsyncTask;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import api.SyncTestBase;
import sync.LibraryRefresh;
import uk.co.dalnotra.reader.TestSupport;

/** The publication tag labels: from the server's list into the database and to the library's observers. */
public class TagStoreTest extends SyncTestBase {
    private final List<String> shown = new ArrayList<>();

    @Test
    public void theLibraryRefreshReplacesTheStoredLabelsAndANewProcessLoadsThem() throws Exception {
        // Clearing the listeners makes this test's observer the only one told.
        TagStore.tagLabels = null; // a new process: nothing loaded yet
        TagStore.listeners.clear();
        TagStore.listeners.add((TagStore.TagChangeObserver) labels -> shown.add(labels.toString()));
        // The stored label "old" must be replaced, not merged: afterwards the table holds only the
        // server's two labels.
        TagStore.replaceTagLabels(Collections.singletonList(new TagStore.TagLabel("old", "Old tag")));
        TestSupport.signIn("demo@example.com", "demo123");

        LibraryRefresh.start(null);
        TestSupport.waitUntil(() -> !shown.isEmpty());
        // The observer is told once, with both labels in tag_order.
        assertEquals("[[Start here, Media]]", shown.toString());
        assertEquals("starter|Start here|1;media|Media|2", rows("SELECT tag_code, tag_label, tag_order FROM publication_tag_labels"));

        // The library tab of the next process shows what was stored.
        TagStore.tagLabels = null;
        shown.clear();
        // With tagLabels null, the labels can only come from the database.
        TagStore.loadTagLabels(new TagBroadcaster());
        TestSupport.waitUntil(() -> !shown.isEmpty());
        assertEquals("[[Start here, Media]]", shown.toString());

        // The load closes its query's cursor once the labels are handed on.
        TagLoadTask load = new TagLoadTask(TagStore.database, "SELECT tag_code, tag_label FROM publication_tag_labels;",
                new TagStore.LoadListener(new TagBroadcaster()));
        load.execute();
        TestSupport.waitUntil(() -> load.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(((Cursor) load.get()).isClosed());
    }
}
