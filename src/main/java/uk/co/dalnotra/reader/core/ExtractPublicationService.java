/*
 * Runs on a background thread and installs publication zips once the system download manager has
 * finished them. A DownloadWatcher sends the service a download id, either from the completion
 * broadcast or for each publication still marked as downloading. onStartCommand posts that id to
 * DownloadHandler, which matches it to a stored publication and reads the download's state. A
 * failed download resets the publication and posts an error notification. A successful download is
 * unpacked into app storage with installFile, and progress goes to the listeners registered for
 * that publication id. Afterwards the stored record is updated and a sync and a size task are
 * started.
 */
package uk.co.dalnotra.reader.core;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.zip.ZipEntry;

import api.SyncHelper;

import app.bridge.PublicationManifest;

import app.reader.AppUtils;
import app.reader.BookStorage;
import app.reader.SizeLoader;

import state.AppState;

import app.sync.PublicationStore;
import app.sync.TableColumns;

import uk.nimbl.hackneyvs.R;

public class ExtractPublicationService extends Service {
    /**
     * Keyed by publication id; shared across service instances. Screens add and remove listeners on
     * the UI thread while the service thread reports to them, so map and sets are concurrent ones.
     */
    public static final ConcurrentHashMap<String, Set<ProgressListener>> progressListeners = new ConcurrentHashMap<>();
    /**
     * Created in onCreate on the looper below; onStartCommand posts every start request to it.
     */
    public DownloadHandler handler;
    /**
     * Kept so onDestroy can stop the background thread.
     */
    public Looper looper;

    /**
     * Called on the service's background thread, not the main thread.
     */
    public interface ProgressListener {
        public void onProgress(String publicationId, long bytesRead, long totalBytes);
    }

    /**
     * Adds each zip entry's compressed size to a running total and reports only when the total has
     * moved on by more than a 1024th of the file size. This limits a file to about a thousand
     * reports.
     */
    public final class ZipProgressReporter implements AppUtils.ExtractCallback {
        public long bytesRead;
        public long lastReported;
        public final String publicationId;
        public final long totalBytes;

        public ZipProgressReporter(String publicationId, long totalBytes) {
            this.bytesRead = 0;
            this.lastReported = 0;
            this.publicationId = publicationId;
            this.totalBytes = totalBytes;
        }

        public final void onZipEntry(ZipEntry entry) {
            this.bytesRead += entry.getCompressedSize();
            // For a 10,240,000-byte file the step is 10,000 bytes; for files under 1024 bytes the
            // step is 0, so every entry that adds bytes is reported.
            if (this.bytesRead - this.lastReported > this.totalBytes / 1024) {
                ExtractPublicationService.this.sendProgressReport(this.publicationId, this.bytesRead, this.totalBytes);
                this.lastReported = this.bytesRead;
            }
        }
    }

    public final class DownloadHandler extends Handler {
        public DownloadHandler(Looper looper) {
            super(looper);
        }

        /**
         * Handles one start request: a message without a Long obj is only used to stop the
         * service. Only the statuses 1, 2, 6 and 7 are handled; others are left as they are.
         */
        @Override
        public final void handleMessage(Message msg) {
            if (msg.obj instanceof Long) {
                long downloadId = ((Long) msg.obj).longValue();
                ExtractPublicationService service = ExtractPublicationService.this;
                DownloadManager downloadManager = (DownloadManager) service.getSystemService(Context.DOWNLOAD_SERVICE);
                PublicationStore.Publication publication = PublicationStore.getByDownloadId(downloadId);
                // The store is searched by download id, and the id is compared again so a record
                // that has since moved to another download is left untouched.
                if (publication != null && publication.downloadId == downloadId) {
                    int downloadStatus = publication.downloadStatus;
                    // Only statuses 1, 2, 6 and 7 are handled here; for any other status the
                    // message only stops the service.
                    if (downloadStatus == 1 || downloadStatus == 2 || downloadStatus == 6 || downloadStatus == 7) {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        Cursor cursor = downloadManager.query(query);
                        if (cursor != null) {
                            try {
                                if (cursor.moveToFirst()) {
                                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                    // On failure the download manager's reason code is turned into
                                    // the notification text, and the publication's status is reset
                                    // first.
                                    if (status == DownloadManager.STATUS_FAILED) {
                                        service.updatePublicationState(publication);
                                        service.showErrorNotification(service.getString(R.string.error_downloading), AppUtils.getHttpErrorMessage(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))), publication.code, publication.serverVersion);
                                    } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                        // True when this handler moved the status on (1 to 2, or 6
                                        // to 7). If the status was already 2 or 7, errors from
                                        // installFile below change the record but post no
                                        // notification.
                                        boolean wasDownloading;
                                        if (publication.downloadStatus == 1) {
                                            publication.downloadStatus = 2;
                                            PublicationStore.updatePublication(publication);
                                            wasDownloading = true;
                                        } else if (publication.downloadStatus == 6) {
                                            publication.downloadStatus = 7;
                                            PublicationStore.updatePublication(publication);
                                            wasDownloading = true;
                                        } else {
                                            wasDownloading = false;
                                        }
                                        String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                        String details = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                                        // The download description holds "<id>_<version>" and is
                                        // split at the last underscore, so "abc_def_12" gives id
                                        // "abc_def" and version 12.
                                        int splitIndex = details.lastIndexOf("_");
                                        String publicationId = details.substring(0, splitIndex);
                                        int version = Integer.parseInt(details.substring(splitIndex + 1));
                                        String message = null;
                                        String errorDetails = null;
                                        ParcelFileDescriptor pfd = null;
                                        // A missing downloaded file resets the publication and
                                        // skips installing, but still notifies below.
                                        try {
                                            pfd = downloadManager.openDownloadedFile(downloadId);
                                        } catch (FileNotFoundException e) {
                                            service.updatePublicationState(publication);
                                            message = service.getString(R.string.error_zip_file_missing);
                                            errorDetails = localUri;
                                        }
                                        if (message == null) {
                                            File localFile = new File(BookStorage.getStorageRoot(service), publicationId);
                                            try {
                                                // The file descriptor's size is the total that
                                                // progress is measured against.
                                                service.installFile(pfd.getFileDescriptor(), localFile, service.new ZipProgressReporter(publication.code, pfd.getStatSize()));
                                                closeQuietly(pfd);
                                                // Only after a successful install is the download
                                                // removed from the download manager and the cached
                                                // manifest evicted, so the new files get read.
                                                downloadManager.remove(downloadId);
                                                PublicationManifest.evict(publication.code);
                                                AppState.forceRefresh = true;
                                                PublicationManifest manifest = PublicationManifest.load(new BookStorage(service, publication.code));
                                                // Reloads the record by code so the new status is
                                                // written to the current record rather than the copy
                                                // used so far.
                                                PublicationStore.Publication pub = PublicationStore.getByCode(publication.code);
                                                if (pub != null) {
                                                    // A version older than the server's gets status 5
                                                    // and an up-to-date one gets 3; version 4 against
                                                    // server 6 gives 5.
                                                    if (version < pub.serverVersion) {
                                                        pub.downloadStatus = 5;
                                                    } else {
                                                        pub.downloadStatus = 3;
                                                    }
                                                    pub.version = version;
                                                    pub.installedSize = null;
                                                    // The sync counters are reset and the favourite flag
                                                    // set only when the manifest's code is not "error";
                                                    // otherwise only the status and version are saved.
                                                    if (!"error".equals(manifest.publicationCode)) {
                                                        pub.progressSyncNum = 0;
                                                        pub.selfEvaluationSyncNum = 0;
                                                        pub.performanceSyncNum = 0;
                                                        pub.setFavourite(true);
                                                        pub.setFavouriteNeedsSyncReason(203);
                                                        PublicationStore.updatePublication(pub);
                                                        SyncHelper.startPublicationSync(manifest, true);
                                                    } else {
                                                        PublicationStore.updatePublication(pub);
                                                    }
                                                    SizeLoader.startSizeTask(pub.code);
                                                }
                                            } catch (ZipExtractException e) {
                                                // Broken zip data: the download is removed and the
                                                // status reset, so this download is not tried again.
                                                closeQuietly(pfd);
                                                downloadManager.remove(downloadId);
                                                service.updatePublicationState(publication);
                                                message = service.getString(R.string.error_unzipping);
                                                errorDetails = e.getMessage();
                                            } catch (FileReplaceException e) {
                                                closeQuietly(pfd);
                                                // The download is removed and the status restored
                                                // from the version comparison only for status 7; for
                                                // status 2 the download is kept.
                                                if (publication.downloadStatus == 7) {
                                                    downloadManager.remove(downloadId);
                                                    if (publication.version < publication.serverVersion) {
                                                        publication.downloadStatus = 5;
                                                    } else {
                                                        publication.downloadStatus = 3;
                                                    }
                                                    PublicationStore.updatePublication(publication);
                                                }
                                                // Notifies only when this call itself moved the
                                                // status on.
                                                if (wasDownloading) {
                                                    message = service.getString(R.string.error_unpacking);
                                                    errorDetails = e.getMessage();
                                                }
                                            } catch (RenameRollbackException e) {
                                                closeQuietly(pfd);
                                                // The old files could not be put back, so status 7
                                                // drops to 2 with version 0.
                                                if (publication.downloadStatus == 7) {
                                                    publication.downloadStatus = 2;
                                                    publication.version = 0;
                                                    PublicationStore.updatePublication(publication);
                                                }
                                                if (wasDownloading) {
                                                    message = service.getString(R.string.error_unpacking);
                                                    errorDetails = e.getMessage();
                                                }
                                            }
                                        }
                                        // Uses the id and version from the download description,
                                        // not the ones in the stored record.
                                        if (message != null) {
                                            service.showErrorNotification(message, errorDetails, publicationId, version);
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                // Closes the cursor on any error, ignores a failure to close, and
                                // rethrows the original error.
                                try {
                                    cursor.close();
                                } catch (Throwable ignored) {
                                }
                                throw e;
                            }
                            cursor.close();
                        }
                    }
                }
            }
            // stopSelf with a start id only stops the service when no newer start request has come
            // in, so queued messages still run.
            ExtractPublicationService.this.stopSelf(msg.arg1);
        }
    }

    /**
     * Posts to the channel that BearApplication creates at startup, with the details, the
     * publication code and the version in the body.
     */
    public final void showErrorNotification(String message, String details, String publicationId, int version) {
        StringBuilder errorTxt = new StringBuilder(details);
        if (publicationId != null) {
            errorTxt.append("\npublication code: ");
            errorTxt.append(publicationId);
        }
        // -1 leaves the version line out.
        if (version != -1) {
            errorTxt.append("\nversion: ");
            errorTxt.append(version);
        }
        Notification n = new NotificationCompat.Builder(this, "ERROR_MESSAGE_CHANNEL_ID").setSmallIcon(R.drawable.maticon_baseline_error_outline_24).setContentTitle(message).setContentText(errorTxt.toString()).setStyle(new NotificationCompat.BigTextStyle().bigText(errorTxt.toString())).setPriority(NotificationCompat.PRIORITY_DEFAULT).build();
        // The uptime in milliseconds, cut to an int, serves as the notification id, so error
        // notifications posted at different times get separate ids.
        NotificationManagerCompat.from(this).notify("ExtractPublication", (int) SystemClock.uptimeMillis(), n);
    }

    /**
     * Undoes an unfinished download in the store. Statuses 1 and 2 go back to 0, or the record is
     * deleted when the purchase status is 17. Statuses 6 and 7 go to 5 or 3, depending on how the
     * stored version compares with the server version. Any other status is left unchanged and not
     * written.
     */
    public final void updatePublicationState(PublicationStore.Publication publication) {
        if (publication.downloadStatus == 1 || publication.downloadStatus == 2) {
            if (publication.purchaseStatus == 17) {
                PublicationStore.deletePublication(publication.code);
                return;
            } else {
                publication.downloadStatus = 0;
            }
        } else if (publication.downloadStatus == 6 || publication.downloadStatus == 7) {
            if (publication.version < publication.serverVersion) {
                publication.downloadStatus = 5;
            } else {
                publication.downloadStatus = 3;
            }
        } else {
            return;
        }
        PublicationStore.updatePublication(publication);
    }

    /**
     * Connects an activity to the service: it listens for completed downloads and starts an
     * extraction for each one.
     */
    public static final class DownloadWatcher {
        public Activity activity;
        public BroadcastReceiver completionReceiver;

        public DownloadWatcher(Activity activity) {
            this.completionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without an id reads as 0 and is ignored.
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    if (id != 0) {
                        DownloadWatcher.this.startExtraction(id);
                    }
                }
            };
            this.activity = activity;
        }

        /**
         * Registers the completion receiver, then starts an extraction for every publication whose
         * status is 1, 2, 6 or 7. The handler skips records whose download is not finished or
         * whose id no longer matches.
         */
        public final void resumePendingDownloads() {
            this.activity.registerReceiver(this.completionReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            ArrayList<Long> downloadIds = new ArrayList<>();
            // Reads the download-id column of every publication in one of the statuses that count
            // as in progress.
            Cursor cursor = PublicationStore.getHelper().rawQuery("SELECT " + TableColumns.publicationColumn(8) + " FROM publications WHERE " + TableColumns.publicationColumn(9) + " IN ( " + 1 + ", " + 2 + ", " + 6 + ", " + 7 + ")", new String[0]);
            try {
                while (cursor.moveToNext()) {
                    // Publications without a download id are skipped.
                    if (!cursor.isNull(0)) {
                        downloadIds.add(Long.valueOf(cursor.getLong(0)));
                    }
                }
            } catch (Throwable e) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable ignored) {
                    }
                }
                throw e;
            }
            // The cursor is closed before any service is started.
            cursor.close();
            for (Long downloadId : downloadIds) {
                startExtraction(downloadId.longValue());
            }
        }

        /**
         * The id is read back in onStartCommand under the same "download_id" key.
         */
        private void startExtraction(long downloadId) {
            Intent intent = new Intent(this.activity, ExtractPublicationService.class);
            intent.putExtra("download_id", downloadId);
            this.activity.startService(intent);
        }
    }

    /**
     * Non-static inner class, so it can only be created through a service instance, as installFile
     * does.
     */
    public final class FileReplaceException extends IOException {
        public FileReplaceException(String msg) {
            super(msg);
        }
    }

    /**
     * The new files were not moved into place, and moving the old directory back failed as well.
     */
    public final class RenameRollbackException extends IOException {
        public RenameRollbackException() {
            super("rename of .new failed; rename back of .old failed");
        }
    }

    /**
     * Wraps any IOException from unzipping, so the handler can tell broken zip data from
     * file-moving failures.
     */
    public final class ZipExtractException extends IOException {
        public ZipExtractException(IOException e) {
            super("extracting zip file failed", e);
        }
    }

    /**
     * Logs a close failure instead of throwing, so the cleanup after it still runs.
     */
    public static void closeQuietly(ParcelFileDescriptor pfd) {
        try {
            pfd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Started service only; binding is not supported.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        // A background thread, so extraction stays off the main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        this.looper = thread.getLooper();
        this.handler = new DownloadHandler(this.looper);
    }

    @Override
    public final void onDestroy() {
        // The service has stopped itself after its last message, so its thread can end.
        this.looper.quit();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra reads as 0, and then no obj is set, so the handler only stops the
        // service for that request.
        long downloadId = intent.getLongExtra("download_id", 0);
        Message msg = this.handler.obtainMessage();
        msg.arg1 = startId;
        if (downloadId != 0) {
            msg.obj = Long.valueOf(downloadId);
        }
        this.handler.sendMessage(msg);
        // START_NOT_STICKY: the service is not restarted after being killed, and
        // pending downloads are picked up again by resumePendingDownloads.
        return START_NOT_STICKY;
    }

    /**
     * Runs on the handler thread; publications without registered listeners are skipped.
     */
    void sendProgressReport(String publicationId, long bytesRead, long totalBytes) {
        Set<ProgressListener> listeners = progressListeners.get(publicationId);
        if (listeners != null) {
            for (ProgressListener listener : listeners) {
                listener.onProgress(publicationId, bytesRead, totalBytes);
            }
        }
    }

    /**
     * Creates the publication's listener set the first time a listener is added; listeners are
     * kept in that set and are not removed here.
     */
    public static void addProgressListener(String publicationId, ProgressListener listener) {
        Set<ProgressListener> bookProgressListeners = progressListeners.get(publicationId);
        if (bookProgressListeners == null) {
            bookProgressListeners = new CopyOnWriteArraySet<>();
            progressListeners.put(publicationId, bookProgressListeners);
        }
        bookProgressListeners.add(listener);
    }

    // unzips into "<dir>.new", then swaps it in place, keeping "<dir>.old" until the swap succeeded
    public final void installFile(FileDescriptor in, File outputDirectory, AppUtils.ExtractCallback callback) throws RenameRollbackException, FileReplaceException, ZipExtractException {
        // For ".../ABC" the work directory is ".../ABC.new" and the backup ".../ABC.old".
        try {
            String finalPath = outputDirectory.getPath();
            String tempPath = finalPath + ".new";
            String backupPath = finalPath + ".old";
            File backupDir = new File(backupPath);
            // Leftovers from an earlier run are removed first; if that fails, nothing else is
            // touched.
            if (backupDir.exists() && !AppUtils.deleteTree(backupDir)) {
                throw new FileReplaceException("removing existing .old failed");
            }
            File tempDir = new File(tempPath);
            if (tempDir.exists() && !AppUtils.deleteTree(tempDir)) {
                throw new FileReplaceException("removing existing .new failed");
            }
            // Unzipping goes into the .new directory, so a broken zip leaves the installed files
            // untouched.
            try {
                AppUtils.unzip(in, tempDir, callback);
            } catch (IOException e) {
                throw new ZipExtractException(e);
            }
            // Only an existing directory is moved to .old; a first install has nothing to restore.
            boolean isUpgrade = false;
            if (outputDirectory.exists()) {
                isUpgrade = true;
                if (!outputDirectory.renameTo(backupDir)) {
                    throw new FileReplaceException("rename to .old failed");
                }
            }
            // If moving .new into place fails, the .old directory is moved back first, and
            // RenameRollbackException is thrown only when that also fails.
            if (!tempDir.renameTo(new File(finalPath))) {
                if (isUpgrade && !backupDir.renameTo(outputDirectory)) {
                    throw new RenameRollbackException();
                }
                throw new FileReplaceException("rename of .new failed");
            }
            // The result is not checked, so a leftover .old is removed at the start of the next
            // install.
            AppUtils.deleteTree(backupDir);
        } catch (IOException e) {
            e.toString();
            throw e;
        }
    }
}
