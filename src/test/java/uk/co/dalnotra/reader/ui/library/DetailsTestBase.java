package uk.co.dalnotra.reader.ui.library;

import static org.robolectric.Shadows.shadowOf;
import static uk.co.dalnotra.reader.TestSupport.context;
import static uk.co.dalnotra.reader.TestSupport.status;
import static uk.co.dalnotra.reader.TestSupport.waitUntil;

import android.app.DownloadManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.function.Consumer;

import app.reader.BookStorage;
import app.sync.PublicationStore;
import downloads.PublicationDownloadManager;
import stubs.MobapiStub;
import sync.LibraryRefresh;
import uk.co.dalnotra.reader.TestSupport;
import uk.co.dalnotra.reader.core.ExtractPublicationService;

/** Issue 7: the stub signed in as demo@example.com, and the details screen of "demo" as the library opens it. */
@RunWith(RobolectricTestRunner.class)
public abstract class DetailsTestBase {
    static final String CODE = "demo";
    MobapiStub server;
    ActivityController<PublicationDetailsActivity> controller;

    @Before
    public void startStub() {
        server = TestSupport.startServer();
        // These listener lists are static and outlive one test. A listener left by an earlier
        // test's screen would otherwise still be called.
        ExtractPublicationService.progressListeners.clear();
        PublicationDownloadManager.deleteListeners.clear();
        // Signed in against the stub just started.
        TestSupport.signIn("demo@example.com", "demo123");
    }

    @After
    public void stopStub() {
        server.stop();
    }

    /** The library's refresh on start: list-publications makes the rows. */
    static void listLibrary() {
        LibraryRefresh.start(null);
        // Ends once the refresh has made the row for the code.
        waitUntil(() -> status(CODE) >= 0);
    }

    PublicationDetailsActivity openDetails(String code) {
        Intent intent = new Intent(context(), PublicationDetailsActivity.class);
        if (code != null) intent.putExtra("pubcode", code);
        // setup() runs create through resume. The controller always holds the last screen opened,
        // which view() and the rest read.
        controller = Robolectric.buildActivity(PublicationDetailsActivity.class, intent).setup();
        return controller.get();
    }

    static PublicationStore.Publication pub() {
        return PublicationStore.getByCode(CODE);
    }

    /** Changes the row as the sync or the server would, and lets the screen hear of it. */
    static void change(Consumer<PublicationStore.Publication> edit) {
        PublicationStore.Publication p = pub();
        edit.accept(p);
        PublicationStore.updatePublication(p);
        // An always-true condition: the wait only gives queued work its turn, so the screen has
        // reacted before the caller reads a view.
        waitUntil(() -> true);
    }

    static File bookDir() {
        return new File(BookStorage.getStorageRoot(context()), CODE);
    }

    View view(int id) {
        return controller.get().findViewById(id);
    }

    boolean shown(int id) {
        // INVISIBLE and GONE both count as not shown.
        return view(id).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        // Null for a hidden view, so asserting a text also asserts that the view is shown.
        return shown(id) ? ((TextView) view(id)).getText().toString() : null;
    }

    void click(int id) {
        view(id).performClick();
        waitUntil(() -> true);
    }

    /** Waits for the enqueued download (status 1 or 6) and returns its DownloadManager id. */
    static long enqueued(int status) {
        // The parameter named status does not hide the statically imported status(): Java keeps
        // method and variable names apart.
        waitUntil(() -> status(CODE) == status);
        // Read only after the status is reached, when the row holds the new download's id.
        return pub().downloadId;
    }

    /** DownloadManager's part: the file fetched, then DOWNLOAD_COMPLETE; the watcher's service start is run. */
    static void completeDownload(long id) {
        // The file is finished before the broadcast, because the extraction the broadcast leads to
        // reads it.
        TestSupport.finishDownload(id);
        broadcastComplete(id);
    }

    static void broadcastComplete(long id) {
        context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitUntil(() -> true);
        // Receivers only ask for the service. Robolectric runs nothing until the recorded starts
        // are taken here.
        runStartedExtractions();
    }

    /** Robolectric records startService; run each ExtractPublicationService start the app asked for. */
    static void runStartedExtractions() {
        Intent started;
        // Loops until no recorded start is left, so several queued starts are all run.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            TestSupport.runExtraction(started);
        }
    }
}
