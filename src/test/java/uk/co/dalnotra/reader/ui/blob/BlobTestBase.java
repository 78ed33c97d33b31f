package uk.co.dalnotra.reader.ui.blob;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.audio.AudioRecorder;
import app.blob.BaseReaderActivity;
import app.bridge.PolarBridge;
import app.sync.ProgressStore;
import stubs.MobapiStub;
import uk.co.dalnotra.reader.TestSupport;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

/**
 * The stub's "demo" publication installed and open in the reader; blobs are started from there as the
 * reader starts them. MediaPlayer knows the stub's media by their files (the data source is keyed on the
 * size of the opened file).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BlobWebViewShadow.class)
public abstract class BlobTestBase {
    /**
     * Relative to the working directory the tests run in.
     */
    static final File CONTENT = new File("stubs/catalogue/demo/content");

    MobapiStub server;
    ActivityController<ReaderActivity> readerController;
    ReaderActivity reader;
    Intent blobIntent;

    @Before
    public void installAndRead() {
        server = TestSupport.startServer();
        AudioRecorder.instance = null; // the shared recorder belongs to the last test's application
        TestSupport.signIn("demo@example.com", "demo123");
        TestSupport.installPublication("demo");
        // Each opened file descriptor is turned into the key "size N", N the file's byte length.
        // media() must build the same key, and two files of equal size would share one MediaInfo.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return "size " + new FileInputStream(fd).getChannel().size();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // Durations in milliseconds; the video test relies on clip.mp4 being 2000.
        media(new File(CONTENT, "assets/chime.mp3"), 575);
        media(new File(CONTENT, "ch1/karaoke.mp3"), 6060);
        media(new File(CONTENT, "ch2/clip.mp4"), 2000);
        readerController = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(TestSupport.context(), ReaderActivity.class).putExtra("fs_publication_code", "demo")).setup();
        reader = readerController.get();
        // Waits until the reader has loaded progress, so taskDone and later writes start from the
        // stored rows.
        TestSupport.waitUntil(() -> reader.progressLoader.hasLoadedProgress);
    }

    @After
    public void closeAll() {
        // A test may already have destroyed the reader; destroying it twice would fail.
        if (reader != null && !reader.isDestroyed()) readerController.pause().stop().destroy();
        if (server != null) server.stop();
    }

    static void media(File file, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("size " + file.length()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Opens a blob as the reader does, and starts the activity it asked for. */
    <T extends Activity> ActivityController<T> open(String blobId) throws Exception {
        BaseReaderActivity.launchBlobActivity(reader, reader.publication.getBlob(blobId));
        return started(reader);
    }

    /** Starts the activity that the given one asked for with request code 1. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> started(Activity from) throws ClassNotFoundException {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        // The reader starts every blob with request code 1.
        assertEquals(1, next.requestCode);
        // Kept so returnResult hands back the very intent the blob was started with.
        blobIntent = next.intent;
        Class<T> type = (Class<T>) Class.forName(next.intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, next.intent).setup();
        // Runs the work the new activity posted to the main looper during setup.
        idle();
        return c;
    }

    /** Hands a finished blob's result back to the activity that started it. */
    void returnResult(Activity to, Activity blob) {
        shadowOf(to).receiveResult(blobIntent, shadowOf(blob).getResultCode(), shadowOf(blob).getResultIntent());
        idle();
    }

    /**
     * Groups: callback function, callback id (no quotes), then the raw arguments up to the last
     * ')'. "javascript:window.polar.getDataResponse('cb', {})" gives getDataResponse, cb and {}.
     */
    static final Pattern ANSWER = Pattern.compile("javascript:window\\.polar\\.(\\w+)\\('([^']*)',\\s*(.*)\\)");

    ActivityController<BlobHtmlActivity> controller;
    BlobHtmlActivity blob;
    PolarBridge polar;

    void openHtml(String blobId) throws Exception {
        controller = open(blobId);
        found();
    }

    /** window.polar of the blob's page. */
    void found() {
        blob = controller.get();
        // The page's window.polar is the bridge registered under the name "polar".
        polar = (PolarBridge) web(blob.webView).getJavascriptInterface("polar");
    }

    /** What the app last handed to the page's callback function with that id, e.g. getDataResponse('cb', ...). */
    String answer(String function, String callbackId) {
        // Polls until an answer appears, then reads it again.
        TestSupport.waitUntil(() -> find(function, callbackId) != null);
        return find(function, callbackId);
    }

    String find(String function, String callbackId) {
        List<String> scripts = web(blob.webView).scripts;
        // Searched from the end, so the latest answer for that id wins.
        for (int i = scripts.size() - 1; i >= 0; i--) {
            Matcher m = ANSWER.matcher(scripts.get(i));
            if (m.matches() && m.group(1).equals(function) && m.group(2).equals(callbackId)) return m.group(3);
        }
        return null;
    }

    /** The script that fires the DOM event of that name on the page. */
    static String event(String name) {
        return "document.dispatchEvent(new Event(\"" + name + "\"));";
    }

    static String last(List<String> list) {
        // Throws on an empty list.
        return list.get(list.size() - 1);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper (media playback moves with it). */
    static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static BlobWebViewShadow web(WebView view) {
        return Shadow.extract(view);
    }

    static ShadowAudioManager audio() {
        return shadowOf((AudioManager) TestSupport.context().getSystemService(Context.AUDIO_SERVICE));
    }

    boolean taskDone(String taskId) {
        // A task counts as done as soon as it has a progress row, uploaded or not.
        return ProgressStore.findByTask(reader.publication, taskId) != null;
    }

    /** is_uploaded of the task's progress row (the sync sets it once the server took the row). */
    static boolean uploaded(String taskId) {
        try (Cursor c = ProgressStore.getDbHelper().rawQuery(
                "SELECT is_uploaded FROM progress WHERE publication_code = ? AND task_id = ?", new String[] {"demo", taskId})) {
            // False when the task has no row at all.
            return c.moveToFirst() && c.getInt(0) == 1;
        }
    }
}
