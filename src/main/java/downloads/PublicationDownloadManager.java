package downloads;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.bridge.PublicationManifest;
import app.reader.AppUtils;
import app.reader.BookStorage;
import app.sync.PublicationStore;
import concurrency.ExecutorHolder;
import uk.co.dalnotra.reader.core.BearApplication;

/**
 * Starts downloads and removes installed publications. A removal shows download status 9 while the
 * files are deleted in the background, reporting the bytes deleted to the delete listeners.
 */
public final class PublicationDownloadManager {
    /**
     * Keyed by publication code; shared with the screens that show the delete progress and
     * accessed without locking.
     */
    public static final HashMap<String, Set<ProgressListener>> deleteListeners = new HashMap<>();

    public interface ProgressListener {
        public void onProgress(String publicationCode, long bytes, long maxBytes);
    }

    public static void addDeleteListener(String publicationCode, ProgressListener listener) {
        Set<ProgressListener> listeners = deleteListeners.get(publicationCode);
        if (listeners == null) {
            listeners = new HashSet<>();
            deleteListeners.put(publicationCode, listeners);
        }
        listeners.add(listener);
    }

    /**
     * Removes the files of an installed publication (status 3 or 5); any other status is left
     * alone. explicit is true when the user asked for the removal: the publication then also
     * leaves the favourites, to be told to the server as an explicit change (reason 203), the
     * counterpart of the favourite set after an install.
     */
    public static void deletePublication(String publicationCode, boolean explicit) {
        PublicationStore.Publication pub = PublicationStore.getByCode(publicationCode);
        if (pub == null || (pub.downloadStatus != 3 && pub.downloadStatus != 5)) {
            return;
        }
        // Status 9 is saved before the task starts. Screens show the removal at once, and a
        // repeated call stops at the status check above.
        pub.downloadStatus = 9;
        PublicationStore.updatePublication(pub);
        // Runs on the shared pool, so it does not wait behind other AsyncTasks.
        new DeleteTask(publicationCode, explicit).executeOnExecutor(ExecutorHolder.getExecutor());
    }

    /**
     * Fetches the current server version of a publication. With force an installed, up to date
     * publication is fetched again; without it only a missing one (status 0) or one with an update
     * waiting (status 5) is. Errors are shown as a toast.
     */
    public static void requestDownload(String publicationCode, boolean force) {
        PublicationStore.Publication pub = PublicationStore.getByCode(publicationCode);
        if (pub == null) {
            return;
        }
        // Forcing turns an up-to-date install (3) into one with an update waiting (5), so it takes
        // the normal update path.
        if (force && pub.downloadStatus == 3) {
            pub.downloadStatus = 5;
            PublicationStore.updatePublication(pub);
        }
        // Called for any status. DownloadRequest.fetch() does nothing unless the record ends up at
        // 4 or 8.
        DownloadRequest.start(publicationCode, new ToastErrorListener());
    }

    public static final class ToastErrorListener implements DownloadRequest.ErrorListener {
        @Override
        public final void onError(String error) {
            // The application context is used, so the toast holds no screen.
            Toast.makeText(BearApplication.instance, error, Toast.LENGTH_LONG).show();
        }
    }

    public static final class DeleteTask extends AsyncTask<Void, Void, Void> {
        public final String publicationCode;
        public final boolean explicit;
        public long deletedBytes;
        public long totalBytes;

        public DeleteTask(String publicationCode, boolean explicit) {
            this.publicationCode = publicationCode;
            this.explicit = explicit;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Context ctx = BearApplication.instance;
            File dir = new File(BookStorage.getStorageRoot(ctx), publicationCode);
            // The total is measured before anything is deleted so that progress has a fixed
            // maximum. E.g. 10 MB total with 4 MB gone reports 4 MB of 10 MB.
            totalBytes = AppUtils.getDirectorySize(dir);
            deleteTree(dir);
            return null;
        }

        /**
         * Deletes depth first, reporting after each file; a file that cannot be deleted is
         * skipped so the rest still goes.
         */
        public final void deleteTree(File f) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteTree(child);
                }
            }
            // The length is read before delete(), since after deletion it can no longer be read.
            // Directories count as 0 and report nothing.
            long length = f.isFile() ? f.length() : 0;
            // Only files with content that were actually deleted are counted. A failed delete adds
            // nothing, so deletedBytes can end below totalBytes.
            if (f.delete() && length > 0) {
                deletedBytes += length;
                Set<ProgressListener> listeners = deleteListeners.get(publicationCode);
                if (listeners != null) {
                    // The loop runs over a copy, so a listener that changes the set from
                    // onProgress() does not disturb it.
                    for (ProgressListener listener : new HashSet<ProgressListener>(listeners)) {
                        // Called on the background thread, not the main thread.
                        listener.onProgress(publicationCode, deletedBytes, totalBytes);
                    }
                }
            }
        }

        /**
         * Back to not installed, or the record goes when access was withdrawn (purchase status
         * 17).
         */
        @Override
        protected void onPostExecute(Void unused) {
            // Evicted before the record lookup, so the cached manifest is dropped even if the
            // record is already gone.
            PublicationManifest.evict(publicationCode);
            PublicationStore.Publication pub = PublicationStore.getByCode(publicationCode);
            if (pub == null) {
                return;
            }
            // With purchase status 17 the whole record goes, not just the files.
            if (pub.purchaseStatus == 17) {
                PublicationStore.deletePublication(publicationCode);
                return;
            }
            pub.downloadStatus = 0;
            // Cleared as for a publication that was never installed.
            pub.installedSize = null;
            if (explicit) {
                pub.setFavourite(false);
                // Any reason other than 201 makes LibraryEntries.update() keep the local favourite
                // instead of taking the server's value.
                pub.setFavouriteNeedsSyncReason(203);
            }
            PublicationStore.updatePublication(pub);
        }
    }
}
