/*
 * Tests the everyday jobs of the publication details screen. These are showing the publication and
 * its statistics, closing on a missing or unknown code, downloading and installing, cancel,
 * update, remove and read. They also cover the re-download started when the app's stored version
 * changes. Tests change the stored publication with change and read the screen back through text,
 * shown and view. The download tests drive DownloadManager through its shadow and wait on the
 * stored status, which reaches 3 once an install is done.
 */
package uk.co.dalnotra.reader.ui.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.dalnotra.reader.TestSupport.context;
import static uk.co.dalnotra.reader.TestSupport.downloadManager;
import static uk.co.dalnotra.reader.TestSupport.status;
import static uk.co.dalnotra.reader.TestSupport.waitUntil;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import app.sync.PublicationStore;
import uk.co.dalnotra.reader.TestSupport;
import uk.co.dalnotra.reader.core.ExtractPublicationService;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.hackneyvs.R;

/** The jobs of the details screen: what it shows, download and install, update, remove, read; the upgrade re-download. */
public class DetailsJobsTest extends DetailsTestBase {

    @Test
    public void detailsShowThePublicationAndItsStatistics() {
        listLibrary();
        openDetails(CODE);
        assertEquals("Demo Publication", text(R.id.publication_title));
        assertEquals("Every kind of reader content", text(R.id.publication_subtitle));
        assertEquals("A sample publication made by hand for the stand-in server.", text(R.id.short_description));
        assertEquals("2 CPD points", text(R.id.library_textview_cpd_points));
        assertEquals(Formatter.formatFileSize(context(), pub().downloadSize), text(R.id.publication_download_size));
        assertTrue(shown(R.id.btn_download) && shown(R.id.txt_not_started));
        assertFalse(shown(R.id.btn_read) || shown(R.id.btn_remove) || shown(R.id.txt_status));

        // Seconds since the epoch, the unit the publication's timestamps are compared in here.
        int now = (int) (System.currentTimeMillis() / 1000);
        // 3 × 86400 = 259200 seconds before now, which the screen shows as "3 days ago".
        change(p -> { p.mainTestScore = 80; p.serverLastActive = now - 3 * 86400; });
        assertEquals("Score", text(R.id.txt_metric_label));
        assertEquals("80%", text(R.id.txt_metric_value));
        assertEquals("Last active", text(R.id.txt_date_label));
        assertEquals("3 days ago", text(R.id.txt_date_value));
        assertFalse(shown(R.id.txt_not_started));

        change(p -> { p.completeness = 103; p.completedTimestamp = now; });
        assertEquals("Completed", text(R.id.txt_date_label));
        // The date shown comes from the publication's own formatting of its completed date, so the
        // test compares with that, not a fixed string.
        assertEquals(pub().getCompletedDate(), text(R.id.txt_date_value));
        assertTrue(shown(R.id.publication_completion_flash));

        change(p -> p.purchaseStatus = 18);
        assertEquals("Locked", text(R.id.txt_status));
        assertFalse(shown(R.id.btn_download));
    }

    @Test
    public void noOrUnknownCodeClosesTheScreen() {
        listLibrary();
        for (String code : new String[] {null, "nosuch"}) {
            Intent intent = new Intent(context(), PublicationDetailsActivity.class).putExtra("pubcode", code);
            // Only create is run, because the screen is expected to finish there. Both the null
            // and the unknown code must close it.
            ActivityController<PublicationDetailsActivity> c = Robolectric.buildActivity(PublicationDetailsActivity.class, intent).create();
            assertTrue(c.get().isFinishing());
            // Each controller is destroyed so the activity of the first round does not stay alive
            // during the second.
            c.destroy();
        }
    }

    @Test
    public void downloadFetchesAndInstallsThePublication() throws Exception {
        listLibrary();
        openDetails(CODE);
        click(R.id.btn_download);
        assertEquals("Downloading…", text(R.id.txt_status));
        long id = enqueued(1);
        DownloadManager.Request request = shadowOf(downloadManager()).getRequest(id);
        assertEquals("demo_1", shadowOf(request).getDescription().toString());
        assertEquals("Demo Publication", shadowOf(request).getTitle().toString());
        assertTrue(shown(R.id.download_progress_bar) && shown(R.id.btn_cancel_download));

        // DownloadManager reports a quarter done
        shadowOf(request).setTotalSize(1000);
        shadowOf(request).setBytesSoFar(250);
        // The screen learns of progress from a content change on this download's URI. Setting the
        // sizes alone would not update the bar.
        context().getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/" + id), null);
        waitUntil(() -> true);
        ProgressBar bar = (ProgressBar) view(R.id.download_progress_bar);
        assertEquals(250, bar.getProgress());
        // The bar takes the bytes as they are: 250 of a 1000 total give progress 250 and max 1000,
        // not a percentage.
        assertEquals(1000, bar.getMax());

        completeDownload(id);
        // Waits for the status and for the installed size on screen, because the row and the
        // screen are updated at different times.
        waitUntil(() -> status(CODE) == 3 && pub().installedSize != null // and the screen has heard of both
                && Formatter.formatFileSize(context(), pub().installedSize).equals(text(R.id.publication_installed_size)));
        PublicationStore.Publication p = pub();
        assertEquals(1, p.version);
        assertTrue(p.isFavourite);
        assertTrue(new File(bookDir(), "ch1/p1.html").isFile());
        // After install the app removes its DownloadManager request.
        assertEquals(0, shadowOf(downloadManager()).getRequestCount());
        assertTrue(shown(R.id.btn_read) && shown(R.id.btn_remove));
        assertFalse(shown(R.id.btn_download) || shown(R.id.download_progress_bar));
        assertEquals(Formatter.formatFileSize(context(), p.installedSize), text(R.id.publication_installed_size));
        // the publication's first sync has told the server of the new favourite (the row's own mark of it may be
        // undone by the size scan saving the row at the same time; the next sync sends it again then)
        TestSupport.waitSynced();
        // The server's tracking data for CODE carries is_favourite, which a new download set on
        // the row.
        assertTrue(new JSONObject(TestSupport.post("submit-tracking-data-2", "publication_code", CODE).body)
                .getBoolean("is_favourite"));
    }

    @Test
    public void cancelStopsTheDownload() {
        listLibrary();
        openDetails(CODE);
        click(R.id.btn_download);
        long id = enqueued(1);
        click(R.id.btn_cancel_download);
        // Cancel sets the status back to 0 at once, with no wait, and removes the request.
        assertEquals(0, status(CODE));
        assertNull(shadowOf(downloadManager()).getRequest(id));
        assertTrue(shown(R.id.btn_download));
        assertFalse(shown(R.id.download_progress_bar) || shown(R.id.btn_cancel_download));
    }

    @Test
    public void updateReplacesTheInstalledCopy() throws Exception {
        TestSupport.installPublication(CODE);
        // An extra file in the old copy shows whether the update replaces the directory or only
        // writes over it.
        File oldFile = new File(bookDir(), "old-copy.txt");
        Files.write(oldFile.toPath(), new byte[] {1});
        change(p -> p.version = 0);
        listLibrary();
        waitUntil(() -> status(CODE) == 5);

        PublicationDetailsActivity details = openDetails(CODE);
        assertTrue(shown(R.id.btn_update) && shown(R.id.btn_read_old) && shown(R.id.btn_read));
        // The old copy can be read while an update waits, through its own button.
        click(R.id.btn_read_old);
        Intent reader = shadowOf(details).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(CODE, reader.getStringExtra("fs_publication_code"));

        openDetails(CODE);
        click(R.id.btn_update);
        assertEquals("Downloading update…", text(R.id.txt_status));
        completeDownload(enqueued(6));
        waitUntil(() -> status(CODE) == 3 && !shown(R.id.txt_status)); // the screen hears of it after the row
        assertEquals(1, pub().version);
        assertFalse(oldFile.exists());
        assertTrue(new File(bookDir(), "manifest.xml").isFile());
        // No ".old" directory is left next to the book after the update.
        assertFalse(new File(bookDir().getPath() + ".old").exists());
        assertFalse(shown(R.id.btn_update) || shown(R.id.btn_read_old));
    }

    @Test
    public void removeDeletesTheFilesWithProgress() {
        TestSupport.installPublication(CODE);
        openDetails(CODE);
        view(R.id.btn_remove).performClick();
        // Status 9 and the "Removing…" text are set right after the click, before any deleting is
        // awaited.
        assertEquals(9, status(CODE));
        assertEquals("Removing…", text(R.id.txt_status));
        assertTrue(shown(R.id.delete_progress_bar));
        waitUntil(() -> status(CODE) == 0 && !shown(R.id.txt_status));
        assertFalse(bookDir().exists());
        PublicationStore.Publication p = pub();
        assertNull(p.installedSize);
        // Removing also clears the favourite mark that a download sets.
        assertFalse(p.isFavourite);
        ProgressBar bar = (ProgressBar) view(R.id.delete_progress_bar);
        // A full bar with a positive max shows the removal reported its progress to the end.
        assertTrue(bar.getMax() > 0 && bar.getProgress() == bar.getMax());
        assertTrue(shown(R.id.btn_download));
        assertFalse(shown(R.id.btn_remove) || shown(R.id.delete_progress_bar));
    }

    @Test
    public void readOpensTheReaderAtTheLastPage() {
        TestSupport.installPublication(CODE);
        // The last page is stored in the publication's own "pub.<code>" preferences; Read passes
        // it on as the page_id extra.
        context().getSharedPreferences("pub." + CODE, Context.MODE_PRIVATE).edit().putString("current_page", "ch1/p2.html").commit();
        PublicationDetailsActivity details = openDetails(CODE);
        click(R.id.btn_read);
        Intent reader = shadowOf(details).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(CODE, reader.getStringExtra("fs_publication_code"));
        assertEquals("ch1/p2.html", reader.getStringExtra("page_id"));
        // Read also finishes the details screen.
        assertTrue(details.isFinishing());
    }

    @Test
    public void upgradeRedownloadsInstalledPublications() throws Exception {
        TestSupport.installPublication(CODE);
        // An app-version of 68 is stored before the application's onCreate runs again; that run
        // enqueues a new download for the installed publication.
        context().getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putInt("app-version", 68).commit();
        RuntimeEnvironment.getApplication().onCreate();
        long id = enqueued(6);
        assertEquals("demo_1", shadowOf(shadowOf(downloadManager()).getRequest(id)).getDescription().toString());
        TestSupport.finishDownload(id);
        ExtractPublicationService service =
                TestSupport.runExtraction(new Intent(context(), ExtractPublicationService.class).putExtra("download_id", id));
        waitUntil(() -> status(CODE) == 3);
        assertEquals(1, pub().version);
        assertEquals(context().getResources().getInteger(R.integer.app_version),
                context().getSharedPreferences("reader", Context.MODE_PRIVATE).getInt("app-version", 0));
        // done, the service stops itself; Android then destroys it, which ends its thread
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        service.onDestroy();
        // The join waits at most 5000 ms, so a thread that does not end fails the check below
        // instead of hanging the test.
        service.looper.getThread().join(5000);
        assertFalse(service.looper.getThread().isAlive());
    }
}
