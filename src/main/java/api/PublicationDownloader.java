/*
 * Asks the server for a download URL for one publication version and hands that URL to the system
 * DownloadManager. DownloadTask fetches and parses the reply in the background, then on the UI
 * thread reconciles the PublicationStore record. Depending on the record's status, it either keeps
 * the new download id or removes the queued download. On failure it resets or deletes the record
 * and reports the error. DownloadUrlPrefetchTask sends the same request on the shared executor and
 * discards the reply.
 */
package api;

import static api.ApiClient.postForm;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import api.ApiClient.ApiResponse;
import concurrency.ExecutorHolder;
import downloads.DownloadRequest;
import app.reader.ReaderPrefs;
import app.sync.PublicationStore;
import uk.co.dalnotra.reader.core.BearApplication;
import uk.nimbl.hackneyvs.R;

public final class PublicationDownloader {

  /**
   * Returns at once; the prefetch's outcome never reaches the caller.
   */
  public static void prefetchDownloadUrl(String publicationCode,
                                   int publicationVersion) {
    new DownloadUrlPrefetchTask(publicationCode, publicationVersion)
        .executeOnExecutor(ExecutorHolder.getExecutor());
  }

  /**
   * This call is synchronous network I/O, so it must run off the main thread. postForm's
   * IOExceptions, including its 4xx/5xx errors, pass to the caller.
   */
  public static ApiResponse fetchDownloadUrl(String publicationCode,
                                             int publicationVersion)
      throws IOException {
    final Context ctx = BearApplication.instance;
    String token = ReaderPrefs.getAuthToken(ctx);

    List<Pair<String,String>> params = new ArrayList<Pair<String,String>>();
    params.add(new Pair<String,String>("token", token));
    params.add(new Pair<String,String>("platform", "a"));
    params.add(new Pair<String,String>("app_version",
        Integer.toString(ctx.getResources().getInteger(R.integer.app_version))));
    params.add(new Pair<String,String>("publication_code", publicationCode));
    params.add(new Pair<String,String>("publication_version",
        Integer.toString(publicationVersion)));

    return postForm("get-download-url", params);
  }

  /**
   * Returns the DownloadManager id. A non-null authToken is sent as a "token" cookie on the file
   * request, while PLAIN URLs pass null and send no cookie.
   */
  public static long enqueueDownload(String publicationCode, int publicationVersion,
                                     String title, String url, String authToken, Uri destination) {
    final Context ctx = BearApplication.instance;
    DownloadManager dm =
        (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

    if (authToken != null) {
      request.addRequestHeader("Cookie", "token=" + authToken);
    }

    request.addRequestHeader("X-Bear-Interface-Language",
        ctx.getString(R.string.interface_language_code));
    // The title is the task's title argument (DownloadRequest passes the publication title); the
    // description is code_version, for example "ABC_3".
    request.setDescription(publicationCode + "_" + publicationVersion).setTitle(title)
        .setVisibleInDownloadsUi(false).setAllowedOverRoaming(false)
        .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE |
            DownloadManager.Request.NETWORK_WIFI)
        .setDestinationUri(destination);

    return dm.enqueue(request);
  }

  public static final class DownloadTask extends AsyncTask<Void,Void,Boolean> {

    public final String publicationCode;
    public final int publicationVersion;
    public final String title;
    public final Uri destination;
    public final DownloadCallback callback;
    /**
     * downloadId and errorMessage are written in doInBackground and read in onPostExecute;
     * AsyncTask makes those writes visible on the UI thread.
     */
    public long downloadId;
    public String errorMessage;

    public DownloadTask(String publicationCode, int publicationVersion,
                        String title, Uri destination, DownloadCallback callback) {
      this.publicationCode = publicationCode;
      this.publicationVersion = publicationVersion;
      this.title = title;
      this.destination = destination;
      this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
      ApiResponse apiResponse;
      try {
        apiResponse = fetchDownloadUrl(publicationCode, publicationVersion);
      } catch (IOException e) {
        String msg = e.getMessage();
        errorMessage = null != msg ? msg : "An unidentified error occurred";
        return false;
      }

      // An empty body has no first line; it counts as an empty one, so an error response.
      String firstLine = apiResponse.firstLine != null ? apiResponse.firstLine : "";
      // The first response line selects the mode; the 6-character prefix "TOKEN:" or "PLAIN:" is
      // stripped to leave the URL.
      if (firstLine.startsWith("TOKEN:")) {
        final Context ctx = BearApplication.instance;
        // TOKEN mode reads the stored token again at enqueue time for the cookie.
        String authToken = ReaderPrefs.getAuthToken(ctx);
        String url = firstLine.substring(6);
        downloadId =
            enqueueDownload(publicationCode, publicationVersion, title, url, authToken, destination);
        return true;
      } else if (firstLine.startsWith("PLAIN:")) {
        String url = firstLine.substring(6);
        downloadId =
            enqueueDownload(publicationCode, publicationVersion, title, url, null, destination);
        return true;
      } else {
        // For example, a first line "NOTFOUND" gives "Download failed with error response
        // NOTFOUND".
        errorMessage = "Download failed with error response " + firstLine;
        return false;
      }
    }

    @Override
    protected void onPostExecute(Boolean success) {
      if (success) {
        // The callback must be a DownloadRequest. Its publicationCode, not this task's field,
        // selects the record.
        DownloadRequest request = (DownloadRequest)callback;
        PublicationStore.Publication existingPublication = PublicationStore.getByCode(request.publicationCode);
        if (existingPublication == null) {
          // The publication is gone, so the enqueued download is dropped
          final Context ctx = BearApplication.instance;
          DownloadManager dm =
              (DownloadManager)ctx.getSystemService(Context.DOWNLOAD_SERVICE);
          dm.remove(downloadId);
        } else {
          // Only a record in status 4 or 8 takes the new download id, moving to 1 or 6
          // respectively. Any other status cancels the queued download, so nothing stays queued
          // untracked.
          if (existingPublication.downloadStatus == 4) {
            existingPublication.downloadStatus = 1;
            existingPublication.downloadId = downloadId;
            PublicationStore.updatePublication(existingPublication);
          } else if (existingPublication.downloadStatus == 8) {
            existingPublication.downloadStatus = 6;
            existingPublication.downloadId = downloadId;
            PublicationStore.updatePublication(existingPublication);
          } else {
            final Context ctx = BearApplication.instance;
            DownloadManager dm =
                (DownloadManager)ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.remove(downloadId);
          }
        }
      } else {
        // On failure, a status 4 record is deleted when purchaseStatus is 17 and otherwise reset
        // to 0. A status 8 record goes to 5 when version is below serverVersion (for example 2 <
        // 3) and to 3 otherwise. Other statuses are left as they are.
        DownloadRequest request = (DownloadRequest) callback;
        PublicationStore.Publication existingPublication = PublicationStore.getByCode(request.publicationCode);
        if (existingPublication != null) {
          if (existingPublication.downloadStatus == 4) {
            if (existingPublication.purchaseStatus == 17)
              PublicationStore.deletePublication(request.publicationCode);
            else {
              existingPublication.downloadStatus = 0;
              PublicationStore.updatePublication(existingPublication);
            }
          } else if (existingPublication.downloadStatus == 8) {
            existingPublication.downloadStatus = existingPublication.version < existingPublication.serverVersion ?
                5 : 3;
            PublicationStore.updatePublication(existingPublication);
          }
        }

        // The listener is told of every failure, even when no record exists, and only after the
        // store is updated.
        request.listener.onError(errorMessage);
      }
    }
  }

  /**
   * This sends the same request as DownloadTask but enqueues nothing; I/O errors are only printed.
   */
  public static final class DownloadUrlPrefetchTask extends AsyncTask<Void,Void,Void> {
    public final String publicationCode;
    public final int publicationVersion;

    public DownloadUrlPrefetchTask(String publicationCode, int publicationVersion) {
      this.publicationCode = publicationCode;
      this.publicationVersion = publicationVersion;
    }

    @Override
    protected Void doInBackground(Void... voids) {
      ApiResponse response;
      try {
        response = fetchDownloadUrl(publicationCode, publicationVersion);
      } catch (IOException ioex) {
        ioex.printStackTrace();
        return null;
      }

      String firstLine = response.firstLine != null ? response.firstLine : "";

      if (!firstLine.startsWith("TOKEN:")) {
        firstLine.startsWith("PLAIN:");
      }

      return null;
    }
  }

  public static interface DownloadCallback {}
}
