/*
 * Drives HTML blobs through their PolarBridge the way a page's script would, then checks what the
 * app stored and what it sent back. Each test opens a blob from the reader with openHtml, which
 * sets controller, blob and polar. A bridge call either changes local stores (attempts, task
 * progress, page state, data, texts) or queues a script of the form
 * javascript:window.polar.<function>('<id>', <json>), which answer() finds by function name and
 * callback id. answer() searches the newest scripts first, so a reused id such as "notes" or
 * "self" reads the latest reply. After the activity is rebuilt, found() must run again so that
 * polar is the new page's bridge.
 */
package uk.co.dalnotra.reader.ui.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;

import app.sync.DatabaseHolder;
import app.sync.PerformanceStore;
import uk.co.dalnotra.reader.TestSupport;
import uk.nimbl.hackneyvs.R;

/**
 * HTML blobs: the page runs with the app's PolarBridge as window.polar. Robolectric runs no script, so the
 * tests make the bridge calls that the stub's pages make, and read the answers the app sends back to the page.
 */
public class BlobHtmlTest extends BlobTestBase {
    @Test
    public void quizPageRecordsItsScoreAndTaskWhichTheSyncSends() throws Exception {
        openHtml("ch1-quiz");
        // The blob loads exactly one page, its HTML file addressed through the book storage URI; a
        // second load would make this list longer.
        assertEquals(Collections.singletonList(reader.bookStorage.toUriString("ch1/quiz.html")), web(blob.webView).pages);
        // polar is read from the WebView's "polar" JavaScript interface, so this proves the
        // activity registered its own bridge object under that name.
        assertSame(blob.bridge, polar);
        polar.nativeGetQuizScores("[\"q1\"]", "before");
        // Before any attempt, the reply for q1 holds only an attempt count of zero and no score.
        assertEquals("{\"q1\":{\"attempts\":0}}", answer("getQuizScoresResponse", "before"));

        // submitQuiz() with two of three answers right
        polar.recordAssessment(2, 3);
        polar.markTaskAsDone();
        // The call above names no quiz, yet the attempt is filed under q1, so the id comes from
        // the open blob.
        PerformanceStore.AttemptSummary attempts = PerformanceStore.summarizeAttempts(reader.publication, "q1");
        assertEquals(1, attempts.attemptCount);
        assertEquals(2, attempts.score);
        assertEquals(3, attempts.maxScore);
        assertTrue(taskDone("t-quiz"));
        // Polls until the progress row's is_uploaded is 1, that is, until a sync has sent the done
        // task to the stub server.
        TestSupport.waitUntil(() -> uploaded("t-quiz"));

        polar.nativeGetQuizScores("[\"q1\"]", "after");
        // The score comes back as a percentage: 2 of 3 is 66.666…, which is checked to within
        // 0.01.
        assertEquals(66.67, new JSONObject(answer("getQuizScoresResponse", "after"))
                .getJSONObject("q1").getDouble("score"), 0.01);
        polar.nativeGetTaskStatuses("[\"t-quiz\",\"t-karaoke\"]", "tasks");
        // Every asked id gets a status, and it is false for a task that has no progress row.
        assertEquals("{\"t-quiz\":{\"status\":true},\"t-karaoke\":{\"status\":false}}", answer("getTaskStatusesResponse", "tasks"));

        polar.closeBlob();
        assertTrue(blob.isFinishing());
        // closeBlob finishes the activity with result code 3, which returnResult later hands to
        // the reader.
        assertEquals(3, shadowOf(blob).getResultCode());
    }

    @Test
    public void aNoteAndAQuizAreSentOnceByTheSyncsThatFinishingAndClosingItStartTogether() throws Exception {
        // Waiting for the first sync means the counts below come only from this test's note and
        // attempt.
        TestSupport.waitSynced();
        TestSupport.addNote("Listen twice");
        readerController.pause(); // the blob comes over the reader
        openHtml("ch1-quiz");
        polar.recordAssessment(2, 3);
        polar.markTaskAsDone();
        polar.closeBlob();
        // Delivers the blob's result to the reader before it resumes, as the platform would.
        returnResult(reader, blob);
        readerController.resume(); // the reader syncs as it comes back
        // Both syncs may be running at this point, so the test waits for both the reader's sync
        // and the task upload.
        TestSupport.waitUntil(() -> TestSupport.synced() && uploaded("t-quiz"));

        // The stub server's stored tracking data holds one note, so the two syncs did not send it
        // twice.
        JSONObject held = new JSONObject(TestSupport.post("submit-tracking-data-2", "publication_code", "demo").body);
        assertEquals(1, held.getJSONArray("notes").length());
        assertEquals(1, server.attempts("demo@example.com", "demo", "q1"));
        // Locally, the one note row has a server id and is no longer pending, and the next check
        // shows no duplicate row was added.
        assertEquals(1, notes("server_id IS NOT NULL AND needs_sync = 0"));
        assertEquals(1, notes("1"));
    }

    /**
     * Counts the notes rows that match a raw SQL condition, so "1" counts them all. The condition
     * is pasted into the query, so it must be SQL written by the test.
     */
    private static long notes(String where) {
        return DatabaseUtils.longForQuery(DatabaseHolder.getInstance().getReadableDatabase(),
                "SELECT count(*) FROM notes WHERE " + where, null);
    }

    @Test
    public void scoresCountOnlyForQuizzesAndAreKeptWithinTheirMaximum() throws Exception {
        openHtml("ch1-quiz");
        // A score above its maximum is kept at the maximum: 5 of 3 is stored as 3.
        polar.recordAssessment(5, 3);
        assertEquals(3, PerformanceStore.summarizeAttempts(reader.publication, "q1").score);
        // A zero maximum or a negative score throws, and the next check confirms that neither
        // throwing call added an attempt.
        assertThrows(IllegalArgumentException.class, () -> polar.recordAssessment(1, 0));
        assertThrows(IllegalArgumentException.class, () -> polar.recordAssessment(-1, 3));
        assertEquals(1, PerformanceStore.summarizeAttempts(reader.publication, "q1").attemptCount);

        openHtml("ch2-notes"); // not a quiz
        // The notes blob is not a quiz, so this assessment leaves q1's attempt count at 1.
        polar.recordAssessment(1, 1);
        assertEquals(1, PerformanceStore.summarizeAttempts(reader.publication, "q1").attemptCount);
    }

    @Test
    public void pageStateAndDataAreKeptPerBlobAndScope() throws Exception {
        openHtml("ch1-quiz");
        polar.saveState("{\"q1\":\"1\"}");
        polar.setData("blob", "answer", "42");
        polar.setData("publication", "seen", "yes");
        // recreate destroys the activity and builds a new one, so found() must fetch the new blob
        // and bridge.
        controller.recreate(); // turning the device keeps the page's state
        found();
        assertEquals("{\"q1\":\"1\"}", polar.loadState());
        polar.nativeGetData("blob", "answer", "a");
        // Values come back as JSON, so the stored string arrives quoted.
        assertEquals("\"42\"", answer("getDataResponse", "a"));
        // Listing takes a key prefix, so "ans" matches "answer".
        polar.nativeListData("blob", "ans", "l");
        assertEquals("{\"answer\":\"42\"}", answer("listDataResponse", "l"));
        polar.delData("blob", "answer");
        polar.nativeGetData("blob", "answer", "gone");
        // A missing key is answered with the literal undefined, not null.
        assertEquals("undefined", answer("getDataResponse", "gone"));
        // The quiz's blob data holds a value again, so the undefined read from the menu blob below
        // shows that blob scope is per blob.
        polar.setData("blob", "answer", "43");

        // The restart runs on the main looper, hence idle(); found() then picks up the blob and
        // bridge the controller now holds.
        polar.restartBlob(); // starts the page afresh
        idle();
        found();
        assertNull(polar.loadState());

        openHtml("ch1-menu"); // another blob sees the publication's data, not the quiz's own
        polar.nativeGetData("publication", "seen", "p");
        assertEquals("\"yes\"", answer("getDataResponse", "p"));
        polar.nativeGetData("blob", "answer", "b");
        assertEquals("undefined", answer("getDataResponse", "b"));
        // An unknown scope answers undefined rather than failing.
        polar.nativeGetData("page", "answer", "no-page");
        assertEquals("undefined", answer("getDataResponse", "no-page"));
    }

    @Test
    public void notesPageStoresItsTextAndSelfEvaluationIsKeptPerChapter() throws Exception {
        openHtml("ch2-notes");
        polar.nativeLoadTexts("[\"ch2.notes\"]", "notes"); // as the page does when it loads
        // A text that was never saved comes back as null.
        assertEquals("{\"ch2.notes\":null}", answer("listTextsResponse", "notes"));
        polar.saveSyncedText("ch2.notes", "It is red.");
        polar.markTaskAsDone();
        assertTrue(taskDone("t-write"));
        // Self-evaluation answer 4 to item 3 is stored under this blob's chapter.
        polar.recordSelfEvaluationResponse(3, 4);

        openHtml("ch2-notes");
        polar.nativeLoadTexts("[\"ch2.notes\"]", "notes");
        assertEquals("{\"ch2.notes\":\"It is red.\"}", answer("listTextsResponse", "notes"));
        polar.saveLocalText("ch2.draft", "Red");
        // The prefix "ch2." lists both the synced text and the local draft.
        polar.nativeListTexts("ch2.", "all");
        JSONObject texts = new JSONObject(answer("listTextsResponse", "all"));
        assertEquals(2, texts.length());
        assertEquals("It is red.", texts.get("ch2.notes"));
        assertEquals("Red", texts.get("ch2.draft"));
        polar.nativeRetrieveSelfEvaluationResponses("self");
        // Item numbers and answers both come back as JSON strings.
        assertEquals("{\"3\":\"4\"}", answer("retrieveSelfEvaluationJS", "self"));

        openHtml("ch1-quiz");
        polar.nativeRetrieveSelfEvaluationResponses("self");
        // The ch1 quiz sees none of ch2's self-evaluation answers.
        assertEquals("{}", answer("retrieveSelfEvaluationJS", "self"));
    }

    @Test
    public void pageShowsCaptionPositionAndButtonsThatSendTheirTags() throws Exception {
        openHtml("ch1-quiz");
        polar.showCaption("Question 1 of 3");
        polar.setPositionCount(3);
        polar.setCurrentPosition(1);
        // The bridge's view changes are posted to the main looper, so it must idle before the
        // views are read.
        idle();
        assertEquals("Question 1 of 3", ((TextView) blob.findViewById(R.id.blob_caption)).getText().toString());
        ViewGroup row = blob.findViewById(R.id.blob_position_row);
        assertEquals(3, row.getChildCount());
        // The row holds one view per position, and the current one (index 1) has the
        // blob_position_current colour.
        assertEquals(blob.getColor(R.color.blob_position_current), ((ColorDrawable) row.getChildAt(1).getBackground()).getColor());
        polar.setPositionCount(4);
        polar.setCurrentPosition(2);
        idle();
        assertEquals(4, row.getChildCount());
        // After the count changes to 4 and the position to 2, index 1 shows the plain colour
        // again, so the row is redrawn rather than appended to.
        assertEquals(blob.getColor(R.color.blob_position), ((ColorDrawable) row.getChildAt(1).getBackground()).getColor());
        assertEquals(blob.getColor(R.color.blob_position_current), ((ColorDrawable) row.getChildAt(2).getBackground()).getColor());

        View next = blob.buttonBar.findViewWithTag("next");
        // Buttons start hidden until the page shows them.
        assertEquals(View.GONE, next.getVisibility());
        polar.showButton("next");
        idle();
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        // A click dispatches a DOM event named after the button's tag.
        assertEquals(event("next"), last(web(blob.webView).scripts));
        polar.hideButton("next");
        idle();
        // isShown is false once the button is no longer visible.
        assertFalse(next.isShown());
    }
}
