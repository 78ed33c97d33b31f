package uk.co.dalnotra.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import api.ApiClient;
import api.Credentials;
import api.RegisterDeviceTask;
import api.SyncHelper;
import app.bridge.PublicationManifest;
import app.reader.BookStorage;
import app.reader.ReaderPrefs;
import app.reader.SizeLoader;
import app.sync.DatabaseHolder;
import app.sync.NoteStore;
import app.sync.PublicationChangeNotifier;
import app.sync.PublicationStore;
import concurrency.ExecutorHolder;
import downloads.DownloadRequest;
import stubs.MobapiStub;
import sync.LibraryRefresh;
import uk.co.dalnotra.reader.core.ExtractPublicationService;

/**
 * Shared by the job tests: the stubs/ server on a free loopback port with the app's endpoint setting pointed at it,
 * and a wait that keeps the main looper running while the app's background threads work.
 */
public final class TestSupport {
    private TestSupport() {}

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts a fresh stub server (state from the files in stubs/) and points the endpoint setting at it. */
    public static MobapiStub startServer() {
        // The reset comes first so that nothing from the previous test sees the new server or the
        // new settings.
        resetStatics();
        // All threads of the app's pool up front: a task then waits in its queue, where synced() counts it.
        ((ThreadPoolExecutor) ExecutorHolder.getExecutor()).prestartAllCoreThreads();
        // Port 0 lets the system choose a free port, which mobapiUrl then reports.
        MobapiStub server = MobapiStub.start(new File("stubs"), "127.0.0.1", 0);
        ReaderPrefs.setMobapiEndpoint(context(), server.mobapiUrl());
        return server;
    }

    /** Robolectric gives each test a fresh app but keeps static fields: drop the last test's database, manifests and listeners. */
    private static void resetStatics() {
        // The old helper is closed before it is dropped so its database is released.
        if (DatabaseHolder.helper != null) DatabaseHolder.helper.close();
        DatabaseHolder.helper = null;
        PublicationManifest.cache.clear();
        PublicationChangeNotifier.listenersByCode.clear();
        SizeLoader.inProgress.clear();
        // Android's DownloadManager never hands out id 0 (the app reads 0 as "no download"); Robolectric's first is 0.
        downloadManager().remove(downloadManager().enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/"))));
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitUntil(BooleanSupplier condition) {
        // Each round runs what background threads have posted to the main thread, checks the
        // condition, then sleeps 10 ms to let them work.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so one that becomes true on the last
            // round still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 20 s");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether the app's shared executor (syncs) has done all it was given. */
    public static boolean synced() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ExecutorHolder.getExecutor();
        // ThreadPoolExecutor gives both counts only approximately. They are equal when every task
        // handed over has finished, and also when none was.
        return pool.getCompletedTaskCount() == pool.getTaskCount();
    }

    /** Runs the main looper until the app's shared executor (syncs) has done all it was given. */
    public static void waitSynced() {
        waitUntil(TestSupport::synced);
    }

    /** Posts a form to the stub as another device or client of the signed-in account would. */
    public static ApiClient.ApiResponse post(String endpoint, String... fields) throws IOException {
        List<Pair<String, String>> pairs = new ArrayList<>();
        pairs.add(new Pair<>("token", ReaderPrefs.getAuthToken(context())));
        // Fields alternate between name and value. An odd count throws, and the token always goes
        // first.
        for (int i = 0; i < fields.length; i += 2) pairs.add(new Pair<>(fields[i], fields[i + 1]));
        return ApiClient.postForm(endpoint, pairs);
    }

    /** Signs in at the stub (register-device) and stores the login as LoginActivity.onLoginFinished does. */
    public static void signIn(String email, String password) {
        RegisterDeviceTask task = new RegisterDeviceTask();
        Credentials credentials = new Credentials();
        credentials.email = email;
        credentials.password = password;
        task.credentials = credentials;
        // doInBackground runs on this thread, so the sign-in is finished here. A null result fails
        // just as false does.
        if (!Boolean.TRUE.equals(task.doInBackground(new Object[0]))) throw new AssertionError(task.errorMessage);
        // commit is synchronous, so the next request already finds the token.
        ReaderPrefs.getPrefs(context()).edit().putString("auth-token", task.token)
                .putString("user-identifier", task.userIdentifier).commit();
    }

    /** A note on the demo publication as the reader adds it (blank) and its editor saves it. */
    public static void addNote(String text) {
        ContentValues note = new ContentValues();
        note.put("publication_code", "demo");
        note.put("page_id", "ch1/p2.html");
        // The reader adds a blank note and the editor then sets the text. The update is
        // asynchronous, hence the wait.
        note.put("note", "");
        NoteStore.markNoteUpdated("demo", NoteStore.insertNote(note), text);
        waitUntil(() -> DatabaseUtils.longForQuery(DatabaseHolder.getInstance().getReadableDatabase(),
                "SELECT count(*) FROM notes WHERE note = ?", new String[] {text}) == 1);
    }

    /** The download_status of a publication row, -1 without a row. */
    public static int status(String code) {
        PublicationStore.Publication pub = PublicationStore.getByCode(code);
        return pub == null ? -1 : pub.downloadStatus;
    }

    /**
     * Installs a stub publication (after signIn) through the app's path: the library refresh adds its row,
     * DownloadRequest asks get-download-url and enqueues the zip, finishDownload plays DownloadManager, and
     * ExtractPublicationService unpacks it and records it (status 3), then its sync runs.
     */
    public static void installPublication(String code) {
        LibraryRefresh.start(null);
        // Status 0 means the refresh has added the row. Status 1 follows once the zip is enqueued.
        waitUntil(() -> status(code) == 0);
        // A failing download request fails the test rather than going unnoticed.
        DownloadRequest.start(code, error -> { throw new AssertionError(error); });
        waitUntil(() -> status(code) == 1);
        long id = PublicationStore.getByCode(code).downloadId;
        finishDownload(id);
        ExtractPublicationService service = runExtraction(new Intent(context(), ExtractPublicationService.class).putExtra("download_id", id));
        // The service's work is done when a message posted after it runs. The size scan and the sync it starts then
        // save the whole row at the same time, so one may undo the other's change; as the app would, the sync runs
        // again (it resends the favourite) or the size is measured again (as the details screen does), one at a time.
        CountDownLatch handled = new CountDownLatch(1);
        service.handler.post(handled::countDown);
        BooleanSupplier settled = () -> handled.getCount() == 0 && !SizeLoader.inProgress.contains(code) && synced();
        waitUntil(settled);
        // A reason other than 201 means the size scan's save undid the sync's, so the sync runs
        // again.
        if (PublicationStore.getByCode(code).favouriteNeedsSyncReason != 201) {
            SyncHelper.startPublicationSync(PublicationManifest.load(new BookStorage(context(), code)), true);
            waitUntil(settled);
        }
        if (PublicationStore.getByCode(code).installedSize == null) SizeLoader.startSizeTask(code);
        // installed, measured, and its first sync (which saves the row) has told the server of the favourite
        waitUntil(() -> status(code) == 3 && PublicationStore.getByCode(code).installedSize != null
                && PublicationStore.getByCode(code).favouriteNeedsSyncReason == 201);
    }

    /**
     * Plays DownloadManager for an enqueued download: fetches its URL (with its headers) into its destination
     * and marks it successful; the downloads provider serves the file to openDownloadedFile.
     */
    public static void finishDownload(long id) {
        DownloadManager.Request request = shadowOf(downloadManager()).getRequest(id);
        // The destination is a file URI. Its path is where openFile will look later.
        File destination = new File(shadowOf(request).getDestination().getPath());
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(request).getUri().toString()).openConnection();
            // The request's headers are sent as given, so the stub sees what DownloadManager would
            // send.
            for (Pair<String, String> h : shadowOf(request).getRequestHeaders()) c.setRequestProperty(h.first, h.second);
            destination.getParentFile().mkdirs();
            try (InputStream in = c.getInputStream()) {
                // A repeated download of the same id overwrites the earlier file.
                Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Setting total and bytes so far to the same value makes the download read as complete.
        shadowOf(request).setTotalSize(destination.length());
        shadowOf(request).setBytesSoFar(destination.length());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The provider is registered only when the downloads authority has none yet.
        if (ShadowContentResolver.getProvider(Uri.parse("content://downloads/")) == null) {
            Robolectric.setupContentProvider(DownloadsProvider.class, "downloads");
        }
    }

    /** Runs ExtractPublicationService for a start intent (Robolectric only records startService). */
    public static ExtractPublicationService runExtraction(Intent intent) {
        // onCreate and onStartCommand run on this thread. The service is returned so its handler
        // can be reached.
        return Robolectric.buildService(ExtractPublicationService.class, intent).create().startCommand(0, 1).get();
    }

    public static DownloadManager downloadManager() {
        return (DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** The part of Android's downloads provider that openDownloadedFile reads: the downloaded file. */
    public static final class DownloadsProvider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The download id is the last path segment of the URI. An unknown id gives
            // FileNotFoundException.
            DownloadManager.Request request = shadowOf(downloadManager()).getRequest(ContentUris.parseId(uri));
            if (request == null) throw new FileNotFoundException(uri.toString());
            // The file is opened read-only, since openDownloadedFile only reads it.
            return ParcelFileDescriptor.open(new File(shadowOf(request).getDestination().getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
