/*
 * Checks the tracking sync from several places that start it: a blob page's bridge, the reader's
 * page bridge and timers, the library after a new login, and the account page's reset. Each test
 * first calls install(), which signs in and installs publications, then records data and syncs. It
 * then compares the database, read as "|" and ";" joined strings through rows() and pending(),
 * with exact expected text. SyncTestBase supplies the stub server and a one-thread executor, so
 * drain() and runFor() can wait for all background work before an assertion.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

import app.bridge.PolarBridge;
import app.bridge.PublicationManifest;
import app.reader.AppReset;
import app.reader.BookStorage;
import app.reader.ReaderPrefs;
import pager.PagesFragment;
import uk.co.dalnotra.reader.TestSupport;
import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;
import uk.co.dalnotra.reader.ui.kodiak.AuthenticatedKodiakActivity;
import uk.co.dalnotra.reader.ui.kodiak.KodiakPages;
import uk.co.dalnotra.reader.ui.library.LibraryActivity;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

/** The tracking sync (submit-tracking-data-2) from the places the app starts it. */
public class TrackingSyncTest extends SyncTestBase {
    /**
     * The publication row's metrics and favourite state, compared as one "|" joined string.
     */
    private static final String PUBLICATION = "SELECT progress_metric, performance_metric, main_test_score, is_favourite,"
            + " favourite_needs_sync_reason FROM publications WHERE code = 'demo'";

    /**
     * Joins the rows of progress, performance, self_evaluation, stored_texts and notes, in that
     * order, with " / ". An empty table leaves an empty segment, so " /  /  /  /
     * ch1/p2.html|null|1" means only one note row remains. The last notes column is 1 once the
     * server has given the note an id.
     */
    private String records() {
        return rows("SELECT task_id, is_uploaded FROM progress") + " / " + rows("SELECT quiz_id, score, max_score FROM performance")
                + " / " + rows("SELECT chapter_id, statement_number, rating FROM self_evaluation") + " / "
                + rows("SELECT key, value FROM stored_texts") + " / " + rows("SELECT page_id, note, server_id > 0 FROM notes");
    }

    /**
     * Records of every kind are made through the app's own entry points. A single unforced sync
     * must upload all of them. The test then wipes the app data and installs again, and all of
     * them must come back from the server.
     */
    @Test
    public void recordsReachTheServerAndASecondDeviceOfTheUser() throws Exception {
        PublicationManifest demo = install();
        PolarBridge quiz = openBlob("ch1-quiz").bridge;
        quiz.recordAssessment(2, 3);
        quiz.markTaskAsDone();
        BlobHtmlActivity notes = openBlob("ch2-notes");
        notes.bridge.saveSyncedText("ch2.notes", "Red.");
        ActivityController<ReaderActivity> reader = openReader("ch2/p2.html");
        PagesFragment pages = (PagesFragment) reader.get().getSupportFragmentManager().findFragmentByTag("page");
        // The page bridge can only be reached through the JavaScript interface "polar" of the
        // current page's WebView, so the test waits until the pager has a holder for that page.
        TestSupport.waitUntil(() -> pages.adapter.holders.get(pages.pager.getCurrentItem()) != null);
        ((PolarBridge) shadowOf(pages.adapter.holders.get(pages.pager.getCurrentItem()).webView)
                .getJavascriptInterface("polar")).recordSelfEvaluationResponse(2, 4); // the page's rating
        TestSupport.addNote("My note");
        // Unforced, but records are pending, so it still contacts the server.
        assertTrue(sync(demo, false));
        reader.pause().stop().destroy();
        assertEquals("0|0|0|0|0", pending());
        assertEquals("25|67|67|1|201", rows(PUBLICATION));
        String records = "t-quiz|1 / q1|2|3 / ch2|2|4 / ch2.notes|Red. / ch1/p2.html|My note|1";
        assertEquals(records, records());
        // The reply's counters must equal the ones stored on the publication row. The WHERE clause
        // makes the query return nothing, and so fail the assertion, while either counter is still
        // 0.
        JSONObject counters = otherDevice("demo"); // the server's counter of each kind: stored here
        StringBuilder expected = new StringBuilder();
        // Kinds in the same order as the columns selected below.
        for (String kind : new String[] {"progress", "self_evaluation", "performance", "text", "note"}) {
            expected.append(expected.length() == 0 ? "" : "|").append(counters.getInt(kind + "_sync_num"));
        }
        assertEquals(expected.toString(), rows("SELECT progress_sync_num, self_evaluation_sync_num, performance_sync_num,"
                + " text_sync_num, note_sync_num FROM publications WHERE progress_sync_num > 0 AND note_sync_num > 0"));

        // A second device: the app's data gone (as after a reinstall), the same user signs in again.
        AppReset.resetAppData(notes, true);
        // The reset must have removed every publication row before the reinstall.
        assertEquals("", rows("SELECT code FROM publications"));
        // Points the app at the stub server again so the next sign-in reaches it.
        ReaderPrefs.setMobapiEndpoint(context, server.mobapiUrl());
        install();
        // Identical text shows each record was fetched back from the server, not kept locally.
        assertEquals(records, records());
        assertEquals("25|67|67|1|201", rows(PUBLICATION));
    }

    /**
     * Two publications are installed and then changed on another device. Opening the library with
     * the "new-login" extra must fetch the changes of both.
     */
    @Test
    public void aNewLoginSyncsEveryInstalledPublication() throws Exception {
        install("full@example.com", "full123", "demo", "extra");
        otherDevice("demo", "progress", "[{\"task_id\":\"t-video\",\"is_completed\":true}]");
        otherDevice("extra", "progress", "[{\"task_id\":\"t-extra\",\"is_completed\":true}]");

        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class,
                new Intent(context, LibraryActivity.class).putExtra("new-login", true)).setup();
        // Ordered by code, so the expected text lists "demo" before "extra".
        TestSupport.waitUntil(() -> rows("SELECT publication_code, task_id FROM progress ORDER BY 1")
                .equals("demo|t-video;extra|t-extra"));
        library.pause().stop().destroy();
    }

    /**
     * A null page opens the reader where it was left.
     */
    @Test
    public void theReaderSyncsEveryFiveMinutesAndFetchesEveryHour() throws Exception {
        install();
        otherDevice("demo", "progress", "[{\"task_id\":\"t-video\",\"is_completed\":true}]");
        ActivityController<ReaderActivity> reader = openReader(null);
        // The first run on resume is forced: it fetches what the other device sent.
        TestSupport.waitUntil(() -> rows("SELECT task_id FROM progress").equals("t-video"));

        otherDevice("demo", "progress", "[{\"task_id\":\"t-write\",\"is_completed\":true}]");
        // Every 5 minutes a run sends what is pending; with nothing pending it does not ask the server ...
        runFor(Duration.ofMinutes(55));
        assertEquals("t-video", rows("SELECT task_id FROM progress"));
        // ... but each twelfth run is forced.
        runFor(Duration.ofMinutes(5));
        assertEquals("t-video;t-write", rows("SELECT task_id FROM progress ORDER BY _id"));

        // While paused the reader runs no syncs. Two hours would otherwise contain two forced
        // runs, and t-karaoke would make the count 3.
        reader.pause();
        otherDevice("demo", "progress", "[{\"task_id\":\"t-karaoke\",\"is_completed\":true}]");
        runFor(Duration.ofHours(2));
        assertEquals("2", rows("SELECT count(*) FROM progress"));
        reader.stop().destroy();
    }

    /** Lets the main looper's clock run on, then waits for the background work it started. */
    private static void runFor(Duration time) throws Exception {
        // Advancing the fake clock fires the delayed main-looper callbacks. drain() then waits for
        // the executor tasks they submitted and for what those post back.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        drain();
    }

    /**
     * Local data of many kinds, including prefs, a recording file and a note, is made and synced
     * before the reset. After the reset only the note row must survive, without its text.
     */
    @Test
    @Config(shadows = KodiakPages.PostingWebView.class)
    public void resettingTheProgressOnTheAccountPageWipesThePublicationsLocalDataOnce() throws Exception {
        PublicationManifest demo = install();
        BlobHtmlActivity blob = openBlob("ch1-quiz");
        blob.bridge.recordAssessment(2, 3);
        blob.bridge.markTaskAsDone();
        blob.bridge.setData("blob", "answer", "1"); // the page's own state, kept in the "reader" prefs
        context.getSharedPreferences("pub.demo", 0).edit().putString("current_page", "ch1/p3.html").commit();
        File recordings = new BookStorage(context, "demo").getRecordingsDir();
        // Both calls must succeed, so the directory really exists with a file in it before the
        // reset.
        assertTrue(recordings.mkdirs() && new File(recordings, "r1.m4a").createNewFile());
        TestSupport.addNote("Kept until the reset");
        assertTrue(sync(demo, false));

        Intent intent = new Intent(context, AuthenticatedKodiakActivity.class)
                .putExtra("uk.co.dalnotra.reader.kodiakform", AuthenticatedKodiakActivity.KodiakForm.ACCOUNT_DETAILS);
        new KodiakPages(Robolectric.buildActivity(AuthenticatedKodiakActivity.class, intent).setup().get())
                .open().submit("reset", "demo");
        // The forced sync brings the reset from the server and wipes the local data.
        assertTrue(sync(demo, true));
        assertEquals(" /  /  /  / ch1/p2.html|null|1", records());
        assertEquals("0|-1|null|1|101", rows("SELECT progress_metric, performance_metric, main_test_score, reset_count,"
                + " completeness FROM publications"));
        assertTrue(context.getSharedPreferences("pub.demo", 0).getAll().isEmpty());
        // The page state stored by setData is expected under a reader pref key containing "demo:".
        assertFalse(ReaderPrefs.getPrefs(context).getAll().keySet().toString().contains("demo:"));
        assertFalse(recordings.exists());

        // The reset is done: what is recorded next is kept and uploaded.
        blob.bridge.recordAssessment(3, 3);
        assertTrue(sync(demo, false));
        assertEquals(" / q1|3|3 /  /  / ch1/p2.html|null|1", records());
        assertEquals("0|0|0|0|0", pending());
    }

    /**
     * Two failures are tried in turn: an answer refused for its token, then an HTTP 404. Each sync
     * must return false and leave the records pending.
     */
    @Test
    public void anErrorReplyLeavesTheRecordsPendingForTheNextSync() throws Exception {
        PublicationManifest demo = install();
        PolarBridge quiz = openBlob("ch1-quiz").bridge;
        String token = ReaderPrefs.getAuthToken(context);
        ReaderPrefs.getPrefs(context).edit().putString("auth-token", "0000").commit(); // the server answers ERROR:BADAUTH
        quiz.recordAssessment(3, 3);
        quiz.markTaskAsDone();
        assertFalse(sync(demo, true));
        ReaderPrefs.getPrefs(context).edit().putString("auth-token", token).commit();
        ReaderPrefs.setMobapiEndpoint(context, server.mobapiUrl().replace("mobapi/", "")); // an HTTP 404
        assertFalse(sync(demo, true));
        // pending() columns are progress, self_evaluation, performance, stored_texts and notes, so
        // "1|0|1|0|0" is the done task and the quiz score.
        assertEquals("1|0|1|0|0", pending());

        ReaderPrefs.setMobapiEndpoint(context, server.mobapiUrl());
        // Unforced is enough because records are still pending.
        assertTrue(sync(demo, false));
        assertEquals("0|0|0|0|0", pending());
        assertEquals("t-quiz|1", rows("SELECT task_id, is_uploaded FROM progress"));
    }
}
