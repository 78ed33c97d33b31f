package api;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.bridge.PublicationManifest;
import app.reader.BookStorage;
import app.sync.DatabaseHolder;
import concurrency.ExecutorHolder;
import stubs.MobapiStub;
import uk.co.dalnotra.reader.TestSupport;
import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

/** The stub server, a signed-in user with installed publications, and what the tracking sync tests look at. */
@RunWith(RobolectricTestRunner.class)
public abstract class SyncTestBase {
    /**
     * The application context shared by the tests.
     */
    protected final Context context = TestSupport.context();
    protected MobapiStub server;

    @Before
    public void startServer() {
        server = TestSupport.startServer();
        // One task at a time, so drain() can wait for them.
        ExecutorHolder.executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    }

    @After
    public void stopServer() {
        // Leftover tasks are stopped so none runs against the next test's server; the next
        // startServer installs a new executor.
        ExecutorHolder.executor.shutdownNow();
        ExecutorHolder.executor = null;
        server.stop();
    }

    /** Waits for the background work started so far on the app's executor (and for what its results start). */
    protected static void drain() throws Exception {
        // On the single-thread queue, an empty task finishes only after everything submitted
        // earlier. The second pass waits for the work that the first pass's main-thread results
        // submitted.
        for (int i = 0; i < 2; i++) {
            ExecutorHolder.executor.submit(() -> { }).get();
            // Runs the main-looper work posted so far, such as task results.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Signs in and installs the publications (each install ends with the forced sync it starts). */
    protected PublicationManifest install(String email, String password, String... codes) {
        TestSupport.signIn(email, password);
        for (String code : codes) TestSupport.installPublication(code);
        // Returns the first code's manifest, so at least one code must be given.
        return manifest(codes[0]);
    }

    protected PublicationManifest install() {
        // The demo account with the "demo" publication.
        return install("demo@example.com", "demo123", "demo");
    }

    protected PublicationManifest manifest(String code) {
        return PublicationManifest.load(new BookStorage(context, code));
    }

    /** A blob opened as BaseReaderActivity.launchBlobActivity opens it; its page script reaches the app through bridge. */
    protected BlobHtmlActivity openBlob(String blobId) {
        Intent intent = new Intent(context, BlobHtmlActivity.class).putExtra("blob_id", blobId)
                .putExtra("fs_publication_code", "demo");
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(BlobHtmlActivity.class, intent).setup().get();
    }

    /** The reader opened on a page (or where it was left), as the details screen opens it. */
    protected ActivityController<ReaderActivity> openReader(String pageId) {
        Intent intent = new Intent(context, ReaderActivity.class).putExtra("fs_publication_code", "demo");
        // A null pageId sets no "page_id" extra, so the reader opens where it was left.
        return Robolectric.buildActivity(ReaderActivity.class, pageId == null ? intent : intent.putExtra("page_id", pageId)).setup();
    }

    /** Starts a sync as the app does and returns its result. */
    protected boolean sync(PublicationManifest manifest, boolean force) throws Exception {
        SyncHelper.PublicationSyncTask task = SyncHelper.startPublicationSync(manifest, force);
        // The task is finished before get(), so get() returns at once; the tests read true as a
        // successful sync.
        TestSupport.waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return task.get();
    }

    /** Posts tracking data for a publication as another device of the signed-in account does. */
    protected JSONObject otherDevice(String code, String... fields) throws Exception {
        // Fields come as name/value pairs after publication_code, e.g. "progress", "[...]".
        List<String> form = new ArrayList<>(List.of("publication_code", code));
        form.addAll(List.of(fields));
        // The server's JSON reply, from which tests read the per-kind *_sync_num counters.
        return new JSONObject(TestSupport.post("submit-tracking-data-2", form.toArray(new String[0])).body);
    }

    /** The rows of a query, columns joined by "|", rows by ";". */
    protected static String rows(String sql, String... args) {
        StringBuilder s = new StringBuilder();
        try (Cursor c = DatabaseHolder.getInstance().getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                // A NULL column is appended as "null". Two rows of two columns give "a|1;b|2", and
                // no rows give "".
                for (int i = 0; i < c.getColumnCount(); i++) s.append(i == 0 ? "" : "|").append(c.getString(i));
                s.append(c.isLast() ? "" : ";");
            }
        }
        return s.toString();
    }

    /** Local records still waiting for upload, of every kind. */
    protected static String pending() {
        // Five counts in this order: progress|self_evaluation|performance|texts|notes; "0|0|0|0|0"
        // means nothing is pending. A performance row counts while it has unsynced attempts or a
        // score to sync.
        return rows("SELECT (SELECT count(*) FROM progress WHERE is_uploaded = 0), "
                + "(SELECT count(*) FROM self_evaluation WHERE is_uploaded = 0), "
                + "(SELECT count(*) FROM performance WHERE unsynced_attempts > 0 OR score_needs_sync = 1), "
                + "(SELECT count(*) FROM stored_texts WHERE needs_sync = 1), (SELECT count(*) FROM notes WHERE needs_sync = 1)");
    }
}
