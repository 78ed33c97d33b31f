/*
 * Covers how a sync merges the server's answer with local records. Scores, incomplete tasks, notes
 * and the favourite flag are each set up on another device through otherDevice() and then synced
 * or recorded here. It also checks that publication listeners may remove themselves while being
 * notified, and that the devel menu clears a publication's local data. Results are read straight
 * from the database with rows().
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import api.SyncTestBase;
import app.bridge.PublicationManifest;
import uk.co.dalnotra.reader.TestSupport;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.hackneyvs.R;

/** How the server's answer is merged with what is recorded here, and the local clean-up of a publication. */
public class SyncRulesTest extends SyncTestBase {
    /**
     * Used as the timestamp of notes sent from another device, so they count as newer than the
     * local ones.
     */
    private static final String NOW_PLUS = "2000000000"; // a timestamp later than any the app has written

    @Test
    public void aBetterScoreFromAnotherDeviceReplacesAWorseOneRecordedHere() throws Exception {
        install();
        otherDevice("demo", "performance", "[{\"quiz_id\":\"q1\",\"score\":3,\"max_score\":3,\"timestamp\":1,\"attempts\":1}]");
        // Recorded locally after the server already has 3 of 3 for the same quiz. drain() waits
        // for the sync the blob starts.
        openBlob("ch1-quiz").bridge.recordAssessment(1, 3); // stored, counted, then synced by the blob
        drain();
        // The server's better score replaces the local one, with nothing left marked for upload.
        assertEquals("q1|3|3|0|0", rows("SELECT quiz_id, score, max_score, unsynced_attempts, score_needs_sync FROM performance"));
        // 3 of 3 gives 100 for both metrics. The publication row is updated later than the
        // performance row, so the test waits.
        TestSupport.waitUntil(() -> rows("SELECT performance_metric, main_test_score FROM publications").equals("100|100"));
    }

    @Test
    public void aTaskTheServerHasAsNotCompletedAddsNoProgress() throws Exception {
        PublicationManifest demo = install();
        otherDevice("demo", "progress", "[{\"task_id\":\"t-video\",\"is_completed\":false}]");
        assertTrue(sync(demo, true));
        // A cross join of one progress row and one publication row: the task is stored as not
        // completed, and progress stays 0.
        assertEquals("t-video|0|0", rows("SELECT task_id, is_completed, progress_metric FROM progress, publications"));
        ActivityController<ReaderActivity> controller = openReader(null);
        TestSupport.waitUntil(() -> controller.get().progressLoader.hasLoadedProgress);
        // The reader's progress data shows no progress either.
        assertEquals(List.of(0, 0), controller.get().chapterContentsView.progressData);
        controller.pause().stop().destroy();
    }

    @Test
    public void listenersThatStopListeningWhenToldLetTheOthersBeTold() {
        List<String> told = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Both listeners watch the same code, and each removes itself during its own
            // notification.
            PublicationChangeNotifier.addListener("listened", new PublicationChangeNotifier.PublicationChangeListener() {
                @Override
                public void onPublicationChanged(String code) {
                    told.add(code);
                    PublicationChangeNotifier.removeListener(code, this); // as the reader's completion listener does
                }
            });
        }
        PublicationChangeNotifier.notifyChanged("listened");
        // Two calls show that the first removal neither skipped the second listener nor stopped
        // the notification.
        assertEquals(2, told.size());
    }

    @Test
    public void notesDeletedOrAddedOnAnotherDeviceFollowHere() throws Exception {
        PublicationManifest demo = install();
        TestSupport.addNote("Shared");
        assertTrue(sync(demo, false));
        String serverId = rows("SELECT server_id FROM notes");
        // The first entry has the same server id and null content, so it deletes the synced note.
        // The second is a new note on a page the manifest lacks.
        otherDevice("demo", "notes", "[{\"client_id\":1,\"server_id\":" + serverId + ",\"page_id\":\"ch1/p2.html\","
                + "\"content\":null,\"timestamp\":" + NOW_PLUS + "},{\"client_id\":2,\"server_id\":null,"
                + "\"page_id\":\"ch2/gone.html\",\"content\":\"From the tablet\",\"timestamp\":" + NOW_PLUS + "}]");

        assertTrue(sync(demo, true));
        // A page the manifest no longer has falls back to its chapter's first page.
        assertEquals("ch1/p2.html|null|0;ch2/p1.html|From the tablet|0", rows("SELECT page_id, note, needs_sync FROM notes ORDER BY _id"));
    }

    @Test
    public void theFavouriteFollowsTheServerUnlessChangedHereAndAChangeAloneIsSent() throws Exception {
        // After the forced sync below, the server's explicit "false" wins, since nothing changed
        // here.
        PublicationManifest demo = install(); // installing made it a favourite, told to the server
        otherDevice("demo", "is_favourite", "false", "favourite_sync", "explicit");
        assertTrue(sync(demo, true));
        assertEquals("0|201", rows("SELECT is_favourite, favourite_needs_sync_reason FROM publications"));

        PublicationStore.updateLocalLastActive("demo"); // reading it here makes it a favourite again
        // The reason changes from 201 to 202 after the local change, and goes back to 201 once the
        // unforced sync below has sent it.
        assertEquals("1|202", rows("SELECT is_favourite, favourite_needs_sync_reason FROM publications"));
        assertTrue(sync(demo, false));
        assertEquals("1|201", rows("SELECT is_favourite, favourite_needs_sync_reason FROM publications"));
        // The server now reports the favourite sent from here.
        assertTrue(otherDevice("demo").getBoolean("is_favourite"));
    }

    @Test
    public void theDevelMenuCleansThePublicationsLocalData() throws Exception {
        install();
        ActivityController<ReaderActivity> controller = openReader(null);
        ReaderActivity reader = controller.get();
        openBlob("ch1-quiz").bridge.recordAssessment(2, 3);
        drain();
        ContentValues mark = new ContentValues();
        mark.put("publication_code", "demo");
        mark.put("page_id", "ch1/p1.html");
        mark.put("mark", 0);
        // insertAsync returns before the row exists, so the wait below is needed before the menu
        // action.
        PagemarkStore.getHelper().insertAsync("pagemarks", mark);
        TestSupport.addNote("Mine");
        TestSupport.waitUntil(() -> rows("SELECT count(*) FROM pagemarks").equals("1"));

        // The handler is called directly, as selecting the menu item would call it.
        reader.menuController.develMenuHandler.onDevelMenuItemSelected(
                R.id.reader_devel_menu_clean_publication_data, reader.menuController);
        // Scores and pagemarks are gone, the note loses its text, and the metrics return to the
        // values of a publication with no data.
        assertEquals("0|0|null|-1|-1|null", rows("SELECT (SELECT count(*) FROM performance), (SELECT count(*) FROM pagemarks),"
                + " (SELECT note FROM notes), progress_metric, performance_metric, main_test_score FROM publications"));
        controller.pause().stop().destroy();
    }
}
