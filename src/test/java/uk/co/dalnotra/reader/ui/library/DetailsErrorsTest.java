/*
 * Tests the failure paths of a publication's download and install from the details screen. These
 * are a server error answer for the download URL, a failed DownloadManager download, a package
 * that will not unzip, and an install taken up again or overlapped by a listener. Each test opens
 * the details of CODE, starts or prepares a download, then waits on the stored status and the
 * screen's views. errorNotification is the shared check that a failure raised exactly one
 * notification on a channel that exists.
 */
package uk.co.dalnotra.reader.ui.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.dalnotra.reader.TestSupport.context;
import static uk.co.dalnotra.reader.TestSupport.downloadManager;
import static uk.co.dalnotra.reader.TestSupport.status;
import static uk.co.dalnotra.reader.TestSupport.waitUntil;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import uk.co.dalnotra.reader.TestSupport;
import uk.co.dalnotra.reader.core.ExtractPublicationService;
import uk.nimbl.hackneyvs.R;

/** What the download and install rest on: error answers, failed downloads, broken packages, install progress. */
public class DetailsErrorsTest extends DetailsTestBase {

    /** The one notification posted, on a channel that exists; its title. */
    static String errorNotification() {
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits only for any notification, then requires exactly one, so a second notification
        // from the same failure fails the test.
        waitUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        // On Android O and later a notification on a channel that was never created is not shown,
        // so the channel must exist.
        assertNotNull(nm.getNotificationChannel(all.get(0).getChannelId()));
        return shadowOf(all.get(0)).getContentTitle().toString();
    }

    @Test
    public void downloadUrlErrorIsShownAndTheDownloadUndone() {
        listLibrary();
        openDetails(CODE);
        // The token goes in the "reader" preferences, the file that holds auth-token, so the
        // server answers the download URL request with an error.
        context().getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putString("auth-token", "expired").commit();
        click(R.id.btn_download);
        // Waits for both the status back at 0 and a dialog, since the two need not happen at the
        // same time.
        waitUntil(() -> status(CODE) == 0 && ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows the server's error answer word for word after the fixed prefix.
        assertEquals("Download failed with error response ERROR:BADAUTH unknown or missing token",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(shown(R.id.btn_download));
        // An error answer must leave no DownloadManager request behind.
        assertEquals(0, shadowOf(downloadManager()).getRequestCount());

        // a reply with no body at all is an error answer too
        TestSupport.signIn("demo@example.com", "demo123");
        server.emptyDownloadUrl = true;
        click(R.id.btn_download);
        // Comparing with the first dialog makes the wait end only when a new dialog appears.
        // Waiting for any dialog would match the old one at once.
        waitUntil(() -> status(CODE) == 0 && ShadowDialog.getLatestDialog() != dialog);
        // With an empty body the message is the prefix alone, ending in its space.
        assertEquals("Download failed with error response ",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, shadowOf(downloadManager()).getRequestCount());
    }

    @Test
    public void failedUpdateDownloadKeepsTheInstalledCopy() {
        TestSupport.installPublication(CODE);
        // Version 0 puts the installed copy behind the server's, so the listing offers an update.
        change(p -> p.version = 0);
        listLibrary();
        waitUntil(() -> status(CODE) == 5);
        openDetails(CODE);
        click(R.id.btn_update);
        long id = enqueued(6);
        // The failure is set on the request before the completion broadcast, because the app
        // learns of it only from that broadcast.
        shadowOf(shadowOf(downloadManager()).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        broadcastComplete(id);
        // The status returns to 5, the value it had before the update was started.
        waitUntil(() -> status(CODE) == 5);
        assertEquals("Download failed", errorNotification());
        assertTrue(new File(bookDir(), "manifest.xml").isFile());
        assertTrue(shown(R.id.btn_update) && shown(R.id.btn_read));
    }

    @Test
    public void brokenPackageIsNotInstalled() throws Exception {
        listLibrary();
        openDetails(CODE);
        click(R.id.btn_download);
        long id = enqueued(1);
        TestSupport.finishDownload(id);
        // finishDownload runs first, then the file at the request's destination is replaced with
        // bytes that are not a zip, so unpacking fails.
        Files.write(new File(shadowOf(shadowOf(downloadManager()).getRequest(id)).getDestination().getPath()).toPath(),
                "not a zip".getBytes());
        broadcastComplete(id);
        waitUntil(() -> status(CODE) == 0);
        assertEquals("The publication could not be unpacked", errorNotification());
        // A failed unpack leaves no partial book directory.
        assertFalse(bookDir().exists());
        assertTrue(shown(R.id.btn_download));
    }

    /** An install cut short (status 2) is taken up again when the screen resumes; its bar lives only while it runs. */
    @Test
    public void pendingInstallResumesWithProgress() {
        listLibrary();
        openDetails(CODE);
        click(R.id.btn_download);
        long id = enqueued(1);
        TestSupport.finishDownload(id);
        // Setting status 2 directly makes the row look like an install that stopped before
        // finishing, which the screen shows at once.
        change(p -> p.downloadStatus = 2);
        assertEquals("Installing…", text(R.id.txt_status));
        assertTrue(shown(R.id.install_progress_bar));

        // The pause and resume is what makes the screen start the install again;
        // runStartedExtractions then runs the service it started.
        controller.pause().resume();
        runStartedExtractions();
        waitUntil(() -> status(CODE) == 3 && !shown(R.id.install_progress_bar)); // the screen hears of it after the row
        // A progress above 0 after the bar is hidden shows the screen did receive progress reports
        // while the install ran.
        assertTrue(((ProgressBar) view(R.id.install_progress_bar)).getProgress() > 0);
        // An empty listener set shows the screen removed its listener once the install ended.
        assertTrue(((Set<?>) ExtractPublicationService.progressListeners.get(CODE)).isEmpty());
    }

    /** The screen starts listening to the install while the service is telling two others of its progress. */
    @Test
    public void installGoesOnWhenTheScreenStartsListeningDuringAProgressReport() throws Exception {
        listLibrary();
        openDetails(CODE);
        click(R.id.btn_download);
        long id = enqueued(1);
        CountDownLatch reporting = new CountDownLatch(1);
        CountDownLatch listening = new CountDownLatch(1);
        // Both listeners block on the same latch, so the second returns at once when the first is
        // released.
        for (int i = 0; i < 2; i++) { // the first one told holds the report until the screen listens
            ExtractPublicationService.addProgressListener(CODE, (code, bytes, maxBytes) -> {
                reporting.countDown();
                try {
                    // Holding the report here keeps the service inside its progress report while
                    // the screen adds its own listener.
                    listening.await();
                } catch (InterruptedException e) {
                    // the test is over
                }
            });
        }
        completeDownload(id);
        assertTrue(reporting.await(20, TimeUnit.SECONDS));
        // Three listeners means the screen's listener was added while the report was still held.
        waitUntil(() -> ((Set<?>) ExtractPublicationService.progressListeners.get(CODE)).size() == 3); // status 2 shown
        listening.countDown();
        // The install must still reach status 3 after the listener set changed during a report.
        waitUntil(() -> status(CODE) == 3);
    }
}
