package downloads;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import api.PublicationDownloader;
import app.publications.PublicationPreparer;
import app.sync.PublicationStore;
import concurrency.ExecutorHolder;
import uk.co.dalnotra.reader.core.BearApplication;

/**
 * One download of a publication's current server version: asks the server for the package URL and
 * hands it to the system DownloadManager (PublicationDownloader.DownloadTask). The task reports
 * back through this object: its code, and the listener told of a failure.
 */
public final class DownloadRequest implements PublicationDownloader.DownloadCallback {
    public final String publicationCode;
    public final ErrorListener listener;

    public interface ErrorListener {
        public void onError(String error);
    }

    public DownloadRequest(String publicationCode, ErrorListener listener) {
        this.publicationCode = publicationCode;
        this.listener = listener;
    }

    /**
     * Download (status 0) or update (status 5) button: marks the request, then fetches.
     */
    public static void start(String publicationCode, ErrorListener listener) {
        // Order matters: fetch() only goes ahead at status 4 or 8, so the request is marked before
        // fetch() is called.
        PublicationPreparer.prepare(publicationCode);
        fetch(publicationCode, listener);
    }

    /**
     * Starts the fetch for a publication waiting for its URL (status 4, or 8 for an update); any
     * other state means there is nothing to fetch, or it is being fetched already.
     */
    public static void fetch(String publicationCode, ErrorListener listener) {
        PublicationStore.Publication pub = PublicationStore.getByCode(publicationCode);
        // A missing record or any other status returns quietly, and the listener is not told.
        if (pub == null || (pub.downloadStatus != 4 && pub.downloadStatus != 8)) {
            return;
        }
        Context ctx = BearApplication.instance;
        // The package goes to the app's own external downloads directory; the DownloadManager
        // entry, file included, is removed once the package is installed.
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The file name is code and server version, e.g. code ABC at version 3 gives ABC_3.zip, so
        // each version gets its own file.
        Uri destination = Uri.fromFile(new File(dir, publicationCode + "_" + pub.serverVersion + ".zip"));
        // Runs on the shared pool rather than AsyncTask's serial executor. A fresh DownloadRequest
        // carries the code and listener for the task's callbacks.
        new PublicationDownloader.DownloadTask(publicationCode, pub.serverVersion, pub.title, destination,
                new DownloadRequest(publicationCode, listener)).executeOnExecutor(ExecutorHolder.getExecutor());
    }
}
