package app.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import api.ApiClient;
import api.ImageFetchResult;

import app.sync.PublicationStore;

import concurrency.ExecutorHolder;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * Provides a bitmap cache for cover art.
 */
public final class CoverCache {
    public static ExecutorService executor;

    /** Asynchronous load of a bitmap stored locally. */
    public static final class LocalLoadTask extends CoverTask {

        /** Create a new local load task.
         * @param key a key to use to find the cover data.
         */
        public LocalLoadTask(String key) {
            super(key);
        }

        /**
         * Runs on the executor thread; a missing or unreadable file yields null, which sends the
         * key on to a download.
         */
        @Override public final Bitmap doInBackground(Void... params) {
            Bitmap result = null;
            File f = getCoverFile(key);
            try {
                InputStream stream = new FileInputStream(f);
                try {
                    result = BitmapFactory.decodeStream(stream);
                } finally {
                    stream.close();
                }
            } catch(FileNotFoundException fnf) {
            } catch(IOException ex) {
                ex.toString();
            }
            return result;
        }

        @Override public final void onPostExecute(Bitmap result) {
            // A null result means no usable local copy, so the cover is fetched as a first
            // download rather than an update.
            if(result == null) {
                CoverCache.fetchCover(key, false);
            } else {
                // The state must be LOADED_LOCAL before checkUpdate runs, so that a newer server
                // version can move it to UPDATE_STARTED.
                CoverCache.states.put(key, CoverState.LOADED_LOCAL);
                checkUpdate(key);
                super.deliverBitmap(result);
            }
        }

    }

    public static final class DownloadTask extends CoverTask {
        public boolean fetchedOk;

        public DownloadTask(String key) {
            super(key);
        }

        /**
         * Produces a (result code, bitmap) pair; the bitmap is non-null only when a 200 response
         * decoded to an image.
         */
        @Override public final Bitmap doInBackground(Void... params) {
            Pair<ImageFetchResult, Bitmap> fr;
            // Every path out of this block assigns fr, either by falling through or by breaking
            // out after a failure to connect.
            fetch: {
                HttpURLConnection connection;
                try {
                    connection = ApiClient.openIconConnection(key);
                } catch(IOException ex) {
                    ex.getMessage();
                    fr = new Pair<>(ImageFetchResult.NETWORK_FAILURE, null);
                    break fetch;
                }
                try {
                    if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        ApiClient.ErrorResponse error = new ApiClient.ErrorResponse(connection);
                        connection.disconnect();
                        // A NOTFOUND error code is kept apart from other HTTP errors, but both
                        // return a null bitmap.
                        if("NOTFOUND".equals(error.errorCode)) {
                            fr = new Pair<>(ImageFetchResult.KODIAK_NO_IMAGE, null);
                        } else {
                            fr = new Pair<>(ImageFetchResult.HTTP_ERROR, null);
                        }
                    } else {
                        InputStream in = connection.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        connection.disconnect();
                        fr = new Pair<>(ImageFetchResult.OK, bitmap);
                    }
                } catch(IOException ex) {
                    ex.getMessage();
                    connection.disconnect();
                    fr = new Pair<>(ImageFetchResult.HTTP_ERROR, null);
                }
            }
            // A downloaded bitmap is written out as a lossless PNG so the next LocalLoadTask finds
            // it under the same key.
            if(fr.second != null) {
                getCoverDir().mkdirs();
                File dst = getCoverFile(key);
                try {
                    try(FileOutputStream dstStream = new FileOutputStream(dst)) {
                        fr.second.compress(Bitmap.CompressFormat.PNG, 100, dstStream);
                    }
                } catch(IOException ex) {
                    dst.toString();
                    ex.toString();
                    // The bitmap is still returned when the write fails, so it is shown for this
                    // session but loaded again next time.
                    fr = new Pair<>(ImageFetchResult.LOCAL_FILE_ERROR, fr.second);
                }
            }
            // Once set, this flag makes fetchCover and checkUpdate fail or skip every key until
            // retryAfterNetworkFailure clears it.
            if(fr.first == ImageFetchResult.NETWORK_FAILURE) {
                networkDown = true;
            }
            // The recorded cover version only moves forward after a full success, so any failure
            // leaves the update still pending. It is saved on the main thread: a row read here
            // would overwrite a download status changed meanwhile.
            fetchedOk = fr.first == ImageFetchResult.OK;
            return fr.second;
        }

        @Override public final void onPostExecute(Bitmap result) {
            if(fetchedOk) {
                PublicationStore.Publication p = PublicationStore.getByCode(key);
                if(p != null) {
                    if(p.localCoverVersion != p.serverVersion) {
                        p.localCoverVersion = p.serverVersion;
                        p.needsSave = true;
                    }
                    p.saveIfDirty();
                }
            }
            if(result == null) {
                CoverState nextState;
                // An update that fails is marked UPDATE_FAILED, and requestCover ignores that
                // state; the bitmap already in the cache is kept.
                if(CoverCache.states.get(key) == CoverState.UPDATE_STARTED) {
                    nextState = CoverState.UPDATE_FAILED;
                } else {
                    nextState = CoverState.DOWNLOAD_FAILED;
                }
                CoverCache.states.put(key, nextState);
            } else {
                CoverCache.states.put(key, CoverState.DOWNLOAD_COMPLETED);
                super.deliverBitmap(result);
            }
        }
    }

    /**
     * Base for both cover tasks; onPostExecute runs on the main thread, so the static maps are
     * only written there.
     */
    public static abstract class CoverTask extends AsyncTask<Void, Void, Bitmap> {

        public String key;

        public CoverTask(String key) {
            this.key = key;
        }

        /**
         * A null bitmap is ignored; otherwise the cache entry is replaced and every listener is
         * told the key is ready.
         */
        public void deliverBitmap(Bitmap result) {
            if(result != null) {
                bitmaps.put(key, result);
                for(CoverListener l : listeners) {
                    l.onCoverReady(key);
                }
            }
        }
    }

    /**
     * Per-key progress. Only UNREQUESTED, LOADED_LOCAL and DOWNLOAD_COMPLETED let requestCover
     * start any work.
     */
    public enum CoverState {
        UNREQUESTED,
        LOADING_LOCAL,
        LOADED_LOCAL,
        ASSET_MISSING,
        DOWNLOAD_STARTED,
        DOWNLOAD_COMPLETED,
        DOWNLOAD_FAILED,
        UPDATE_STARTED,
        UPDATE_FAILED
    }

    public interface CoverListener {
        void onCoverReady(String key);
    }

    public static File coverDir;
    public static final HashMap<String, Bitmap> bitmaps = new HashMap<>();
    public static final HashSet<CoverListener> listeners = new HashSet<>();

    public static boolean networkDown = false;

    public final static HashMap<String, CoverState> states = new HashMap<>();

    /**
     * Created lazily on first use and then reused; it needs BearApplication.instance to be set by
     * that time.
     */
    public static File getCoverDir() {
        if(coverDir == null) {
            Context context = BearApplication.instance;
            coverDir = new File(context.getExternalFilesDir(null), "_covers");
        }
        return coverDir;
    }

    public static File getCoverFile(String key) {
        return new File(getCoverDir(), key + ".png");
    }

    /** Begin a cover fetch operation.
     *  @param key The key of the cover.
     *             If one is running, this has no effect.
     */
    public static void requestCover(String key) {
        // A key never seen before counts as UNREQUESTED. States in progress or failed do nothing,
        // so repeated calls start no duplicate tasks.
        switch(states.getOrDefault(key, CoverState.UNREQUESTED)) {
            case UNREQUESTED:
                states.put(key, CoverState.LOADING_LOCAL);
                AsyncTask<Void, Void, Bitmap> task = new LocalLoadTask(key);
                // Local loads use this class's own pool of 4, which is separate from the download
                // pool.
                if(executor == null) {
                    executor = Executors.newFixedThreadPool(4);
                }
                task.executeOnExecutor(executor);
                break;
            case LOADED_LOCAL:
            case DOWNLOAD_COMPLETED:
                checkUpdate(key);
                break;
            default:
                break;
        }
    }

    /**
     * asUpdate selects which pair of STARTED/FAILED states is recorded for the key.
     */
    public static void fetchCover(String key, boolean asUpdate) {
        if(networkDown) {
            states.put(key, asUpdate ? CoverState.UPDATE_FAILED : CoverState.DOWNLOAD_FAILED);
        } else {
            states.put(key, asUpdate ? CoverState.UPDATE_STARTED : CoverState.DOWNLOAD_STARTED);
            AsyncTask<Void, Void, Bitmap> task = new DownloadTask(key);
            // Downloads go to the shared ExecutorHolder pool, which is created with 4 threads if
            // it does not exist yet.
            if(ExecutorHolder.executor == null) {
                ExecutorHolder.executor = Executors.newFixedThreadPool(4);
            }
            task.executeOnExecutor(ExecutorHolder.executor);
        }
    }

    /** Compare the most recent cover version fetched for this book with that of the cached cover.
     *  If the book's version is newer, start an update.
     */
    public static void checkUpdate(String key) {
        if(networkDown) {
            return;
        }
        // A cover with no matching publication is never updated.
        PublicationStore.Publication p = PublicationStore.getByCode(key);
        if(p == null) {
            return;
        }

        // Target version by downloadStatus: 0 uses serverVersion, 3 or 5 uses version, and any
        // other status uses 0, which never starts a fetch.
        int minVersion;
        switch(p.downloadStatus) {
            case 0:
                minVersion = p.serverVersion;
                break;
            case 3:
            case 5:
                minVersion = p.version;
                break;
            default:
                minVersion = 0;
                break;
        }
        // With status 3 or 5 the update is skipped when the server is behind the local version,
        // for example when serverVersion is 2 and version is 3.
        if(p.serverVersion < minVersion) {
            return;
        }
        // The same target is worked out again for the comparison with the cached cover version.
        minVersion = 0;
        if(p.downloadStatus == 0) {
            minVersion = p.serverVersion;
        } else if(p.downloadStatus == 3 || p.downloadStatus == 5) {
            minVersion = p.version;
        }

        // For example, with a target of 4 and localCoverVersion of 3, an update fetch starts.
        if(minVersion > p.localCoverVersion) {
            fetchCover(key, true);
        }
    }

    /**
     * Called once the server answers again: clears networkDown and requests anew the covers that
     * failed meanwhile.
     */
    public static void retryAfterNetworkFailure() {
        if(networkDown) {
            networkDown = false;
            for(String key : new ArrayList<>(states.keySet())) {
                CoverState state = states.get(key);
                if(state == CoverState.DOWNLOAD_FAILED || state == CoverState.UPDATE_FAILED) {
                    states.remove(key);
                    requestCover(key);
                }
            }
        }
    }

    /** Returns a bitmap if there is one in the cache.
     * @param key a key to identify the cached bitmap.
     *        Typically, this is the code of the book
     *        that the cover represents.
     * @return a bitmap if one with this id is found in the cache.
     * DO NOT MODIFY THE RETURNED BITMAP!
     */
    public static Bitmap getBitmap(String key) {
        // The cached bitmap is read before the request, so the first call returns null and
        // listeners are told when a bitmap arrives.
        Bitmap r = bitmaps.get(key);
        requestCover(key);
        return r;
    }

    /**
     * Move covers stored in the root of the "Android/data/(package)" directory
     * to the covers subdirectory.
     * @param context An Android context.
     */
    public static void migrateCovers(Context context) {
        File oldDir = context.getExternalFilesDir(null);
        File newDir = getCoverDir();
        newDir.mkdirs();
        String[] files = oldDir.list();
        // list() returns null when the directory cannot be read, and this loop would then throw.
        for(String fileName : files) {
            // Only .png files are moved; rename failures are ignored, and a file left behind is
            // tried again on the next call.
            if(!fileName.endsWith(".png")) {
                continue;
            }
            File cover = new File(oldDir, fileName);
            if(cover.isFile()) {
                cover.renameTo(new File(newDir, fileName));
            }
        }
    }
}
