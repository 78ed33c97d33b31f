/*
 * Exposes methods that JavaScript in a web view can call to store scoped key-value data, read
 * stored texts and progress, drive audio recording and playback, and control the surrounding
 * screen through a Host. Simple calls go straight to the Host. Many of the native-prefixed calls
 * reply later: they build a window.polar callback expression that includes the caller's callback
 * id and pass it to Host.evaluateJs. Scoped keys combine the publication code with the current
 * chapter, page or blob, so those public fields must be set before the matching scopes work. Text,
 * quiz-score and task-status reads run in AsyncTasks and reply from onPostExecute.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.audio.AudioFileHelper;
import app.audio.AudioRecorder;
import app.audio.AudioPlayer;
import app.reader.BookStorage;
import app.sync.PerformanceStore;
import app.sync.ProgressStore;
import app.sync.SelfEvaluationDao;
import app.sync.StoredTextDao;
import app.sync.TableColumns;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;
import uk.co.dalnotra.reader.ui.blob.CancelTask;
import uk.co.dalnotra.reader.ui.blob.ExtractAudioTask;
import uk.co.dalnotra.reader.ui.blob.FinishTask;
import uk.co.dalnotra.reader.ui.blob.RecordStartTask;

/**
 * Holds the page's current position in a publication and turns bridge calls into preference,
 * database, audio and Host operations.
 */
public final class PolarBridge {

    /**
     * Opaque handle for the screen. The recording methods cast it to BlobHtmlActivity.BridgeState,
     * so a Host used with them must return an object of that type, or null.
     */
    public interface ActivityHandle {
    }

    /**
     * Operations the bridge needs from the screen that hosts the web view; most bridge methods
     * with the same name pass their arguments straight through.
     */
    public interface Host {

        ActivityHandle getActivity();

        void evaluateJs(String js);

        void saveState(String state);

        String loadState();

        void recordAssessment(int score, int availableScore);

        void closeBlob();

        void showCaption(final String text);

        void showButton(final String id);

        void hideButton(final String id);

        void highlightButton();

        void setPositionCount(int count);

        void setCurrentPosition(int position);

        void markTaskAsDone();

        void recordSelfEvaluationResponse(int number, int response);

        void restartBlob();

        void playAudio(String id);

        void pauseLongAudio(final String id);

        void prepareLongAudio(final String id, AudioRecorder.PlaybackCallback callback);

        void continueLongAudio(final String id);

        void releaseLongAudio(final String id);

        void playLongAudioFrom(final String id, double offset);

        AudioPlayer.PlaybackStatus queryLongAudioState(final String id);

        void cancelAudio();
    }

    /**
     * Signals an unknown scope name, or a scope whose state is not set yet. Every caller catches
     * it and falls back to doing nothing, returning null, or replying with an empty object.
     */
    public static final class InvalidKeyException extends Exception {
    }

    /**
     * The private "reader" preferences file; deletePolarDataForPublication opens the same file by
     * name, so keys written here are the ones it clears.
     */
    public SharedPreferences preferences;

    // State
    public String publicationCode;
    /**
     * Current chapter, page and blob. Each may be null, and keyPrefix refuses any scope that
     * depends on a null one.
     */
    public Chapter chapter;
    public Chapter.Page page;
    public Chapter.BlobState blob;

    public PolarBridge.Host host;
    public PublicationManifest publication;

    /**
     * Keeps both the manifest and a copy of its publication code; key prefixes and text queries
     * use the copy, while self-evaluation lookups read the code from the manifest.
     */
    public PolarBridge(PolarBridge.Host host, Context context, PublicationManifest publication) {
        preferences = context.getSharedPreferences("reader", Context.MODE_PRIVATE);
        this.host = host;
        this.publicationCode = publication.publicationCode;
        this.publication = publication;
    }

    @JavascriptInterface
    public String getPlatform() {
        return "android";
    }

    /**
     * Builds a preference-key prefix from the code, a short scope tag and the scope's id, each
     * followed by a colon; for example publication "P1" with page id "7" gives "P1:pge:7:". The
     * "chunk" scope takes its id from the current page's chunk, so it needs a page to be set. The
     * "publication" scope needs no state and has an empty id: "P1:pub::". Scope names are matched
     * exactly, so "Page" is rejected.
     */
    public final String keyPrefix(String scope) throws InvalidKeyException {

        if (scope.equals("chapter")) {
            if (chapter == null) {
                throw new InvalidKeyException();
            }
            return String.format("%s:chp:%s:", publicationCode, chapter.id);

        } else if (scope.equals("chunk")) {
            if (page == null) {
                throw new InvalidKeyException();
            }
            return String.format("%s:chn:%s:", publicationCode, page.chunk.id);

        } else if (scope.equals("page")) {
            if (page == null) {
                throw new InvalidKeyException();
            }
            return String.format("%s:pge:%s:", publicationCode, page.id);

        } else if (scope.equals("blob")) {
            if (blob == null) {
                throw new InvalidKeyException();
            }
            return String.format("%s:blb:%s:", publicationCode, blob.id);

        } else if (scope.equals("publication")) {
            return String.format("%s:pub::", publicationCode);

        } else {
            throw new InvalidKeyException();
        }
    }

    @JavascriptInterface
    public void setData(String scope, String key, String value) {
        try {
            // If the scope cannot be resolved, the write is dropped silently; commit writes
            // synchronously before returning.
            key = keyPrefix(scope) + key;
            preferences.edit().putString(key, value).commit();

        } catch (PolarBridge.InvalidKeyException ex) {
        }
    }

    /**
     * Returns null both for a missing key and for a scope that cannot be resolved, so callers
     * cannot tell the two apart.
     */
    public String getData(String scope, String key) {
        try {
            key = keyPrefix(scope) + key;
            return preferences.getString(key, null);

        } catch (InvalidKeyException ex) {
            return null;
        }
    }

    /**
     * Removes every key of the publication across all scopes in a single commit. The trailing
     * colon in the prefix keeps code "P1" from also clearing the keys of "P10", which start with
     * "P10:".
     */
    public static void deletePolarDataForPublication(Context c, String publicationCode) {
        String prefix = publicationCode + ":";

        SharedPreferences sharedPreferences = c.getSharedPreferences("reader", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Map<String, ?> all = sharedPreferences.getAll();

        // Removals are queued on one editor while iterating the snapshot returned by getAll, so
        // the map being iterated is never changed during the loop.
        for (String key : all.keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }

        editor.commit();
    }

    /**
     * As in setData, an unresolvable scope means nothing is removed.
     */
    @JavascriptInterface
    public void delData(String scope, String key) {
        try {
            key = keyPrefix(scope) + key;
            preferences.edit().remove(key).commit();

        } catch (InvalidKeyException ex) {
        }
    }

    @JavascriptInterface
    public boolean recordingIsImplemented() {
        return true;
    }

    /**
     * Queues the start of a recording on the UI thread only after checking that the id resolves to
     * a file inside the recordings directory. A null id skips that check and is passed on as is.
     * Nothing happens when the Host has no activity.
     */
    @JavascriptInterface
    public void startRecording(String id) {
        PolarBridge.ActivityHandle activity = host.getActivity();

        if (activity == null) {
            return;
        }

        BlobHtmlActivity.BridgeState state = (BlobHtmlActivity.BridgeState) activity;
        if (id != null && !isRecordingInRecordingsDir(state, id)) {
            return;
        }
        state.getActivity().runOnUiThread(new RecordStartTask(state, id));
    }

    /**
     * Resolves the id to a .m4a file in the recordings directory and compares canonical paths, so
     * an id with ".." parts or a symbolic link that leads outside the directory gives false. The
     * separator is appended so that a sibling such as "/data/rec2/x.m4a" does not count as inside
     * "/data/rec". Any IOException while resolving also gives false.
     */
    private static boolean isRecordingInRecordingsDir(BlobHtmlActivity.BridgeState state, String id) {
        File recordingsDir = state.getActivity().bookStorage.getRecordingsDir();
        File file = state.getActivity().audioManager.recorder.buildFile(recordingsDir, id, ".m4a");
        try {
            String base = recordingsDir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            return false;
        }
    }

    @JavascriptInterface
    public void stopRecording() {
        PolarBridge.ActivityHandle activity = host.getActivity();

        if (activity == null) {
            return;
        }

        BlobHtmlActivity.BridgeState state = (BlobHtmlActivity.BridgeState) activity;
        // Stopping takes no id, so no path check is done; the pending audio id is cleared before
        // the finish task is queued on the UI thread.
        state.getActivity().pendingAudioId = null;
        state.getActivity().runOnUiThread(new FinishTask(state));
    }

    @JavascriptInterface
    public void cancelRecording() {
        PolarBridge.ActivityHandle activity = host.getActivity();

        if (activity == null) {
            return;
        }

        BlobHtmlActivity.BridgeState state = (BlobHtmlActivity.BridgeState) activity;
        // Same steps as stopRecording, except that CancelTask is queued instead of FinishTask.
        state.getActivity().pendingAudioId = null;
        state.getActivity().runOnUiThread(new CancelTask(state));
    }

    @JavascriptInterface
    public void playRecording(String id) {
        PolarBridge.ActivityHandle activity = host.getActivity();

        if (activity == null) {
            return;
        }

        BlobHtmlActivity.BridgeState state = (BlobHtmlActivity.BridgeState) activity;
        // Playback uses the same directory check as recording, so an id that resolves outside the
        // recordings directory is ignored.
        if (id != null && !isRecordingInRecordingsDir(state, id)) {
            return;
        }
        state.getActivity().runOnUiThread(new ExtractAudioTask(state, id));
    }

    @JavascriptInterface
    public void nativeGetData(String scope, String key, String callbackId) {

        // JSONObject.quote turns the value into a double-quoted, escaped string literal, for
        // example he said "hi" becomes "he said \"hi\"", so it can be spliced into the expression.
        // A missing value and an unresolvable scope are both reported as undefined.
        String value = getData(scope, key);

        String expression;

        if (value != null) {
            value = JSONObject.quote(value);
            expression = "window.polar.getDataResponse('" + callbackId + "', " + value + ")";
        } else {
            expression = "window.polar.getDataResponse('" + callbackId + "', undefined)";
        }

        host.evaluateJs(expression);
    }

    @JavascriptInterface
    public void nativeListData(String scope, String key, String callbackId) {
        // Stays "{}" when the scope cannot be resolved, so the page still gets a response.
        String dataStr = "{}";

        try {
            JSONObject json = new JSONObject();

            String prefixStr = keyPrefix(scope);
            // The key works as a prefix filter. With scope prefix "P1:pge:7:" and key "ans",
            // stored keys "P1:pge:7:ans1" and "P1:pge:7:ans2" match, and since only the scope
            // prefix is stripped they are returned as "ans1" and "ans2". An empty key lists
            // everything in the scope.
            String full = prefixStr + key;

            int prefixLen = prefixStr.length();

            for (String entry : preferences.getAll().keySet()) {
                if (entry.startsWith(full)) {
                    try {
                        json.put(entry.substring(prefixLen), preferences.getString(entry, null));
                    } catch (JSONException jex) {
                    }
                }
            }

            dataStr = json.toString();

        } catch (PolarBridge.InvalidKeyException ex) {
        }

        String expr = "window.polar.listDataResponse('" + callbackId + "', " + dataStr + ")";
        host.evaluateJs(expr);
    }

    @JavascriptInterface
    public String nativeQueryLongAudioState(String id) {
        // Returns a JSON string directly instead of using a callback; position is added only when
        // the status is not "invalid".
        AudioPlayer.PlaybackStatus state = host.queryLongAudioState(id);

        try {
            JSONObject response = new JSONObject();
            response.put("state", state.status);

            if (!state.status.equals("invalid")) {
                response.put("position", state.position);
            }

            return response.toString();
        } catch (JSONException ex) {
            // Fixed reply used when the response object cannot be built.
            return "{state:\"invalid\"}";
        }
    }

    @JavascriptInterface
    public void nativeListTexts(final String prefixStr, String callbackId) {
        // The query runs on a background thread, and the reply is sent from onPostExecute, which
        // AsyncTask runs on the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                JSONObject json = new JSONObject();

                // Selects rows whose storedTextColumn(2) equals the publication code and whose
                // storedTextColumn(3) starts with the given prefix. The "%%" in the format string
                // becomes a single "%", so prefix "notes/" gives the pattern 'notes/' || '%'. Rows
                // with a null or empty value are skipped and do not appear in the result.
                List<StoredTextDao.StoredTextRecord> records = StoredTextDao.query(String.format("%s = ?  AND %s LIKE ? || '%%';", TableColumns.storedTextColumn(2), TableColumns.storedTextColumn(3)), new String[]{publicationCode, prefixStr});

                Iterator<StoredTextDao.StoredTextRecord> it = records.iterator();
                while (it.hasNext()) {
                    StoredTextDao.StoredTextRecord record = it.next();
                    String value = record.value;
                    if (value == null || value.isEmpty()) {
                        continue;
                    }
                    try {
                        json.put(record.key, record.value);
                    } catch (JSONException jex) {
                        jex.printStackTrace();
                    }
                }

                return json.toString();
            }

            @Override
            protected void onPostExecute(String dataStr) {
                String expr = "window.polar.listTextsResponse('" + callbackId + "'," + dataStr + ")";
                host.evaluateJs(expr);
            }
        }.execute();
    }

    @JavascriptInterface
    public void nativeLoadTexts(final String paths, String callbackId) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // convert array
                List<String> stringList;

                try {
                    // Parses paths as a JSON array of strings; malformed input ends the task early
                    // and the page receives "{}". The list gets one spare slot because the
                    // publication code is appended later for the last query parameter.
                    JSONArray array = new JSONArray(paths);
                    int size = array.length();
                    stringList = new ArrayList<>(size + 1);

                    for (int k = 0; k < size; k += 1) {
                        String string = array.getString(k);
                        stringList.add(string);
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    return "{}";
                }

                // prepare output
                JSONObject result = new JSONObject();

                // Each requested path is first set to JSON null, so a path with no row, or with an
                // empty value, still appears in the reply as null.
                for (String string : stringList) {
                    try {
                        result.put(string, JSONObject.NULL);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                // query database
                String sql = String.format("%s IN (%s) AND %s = ?", TableColumns.storedTextColumn(3), TextUtils.join(",", Collections.nCopies(stringList.size(), "?")), TableColumns.storedTextColumn(2));
                // The query has one placeholder per path, followed by one for the publication
                // code, so the code must be appended after the paths. For paths ["a","b"] the
                // clause is col3 IN (?,?) AND col2 = ? with the arguments a, b and the code.
                stringList.add(publicationCode);

                List<StoredTextDao.StoredTextRecord> records = StoredTextDao.query(sql, stringList.toArray(new String[0]));

                // copy into output
                for (StoredTextDao.StoredTextRecord record : records) {
                    String value = record.value;
                    if (value == null || value.isEmpty()) {
                        continue;
                    }
                    try {
                        result.put(record.key, record.value);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                return result.toString();
            }

            @Override
            protected void onPostExecute(String dataStr) {
                // Replies through listTextsResponse, the same callback that nativeListTexts uses.
                String expr = "window.polar.listTextsResponse('" + callbackId + "'," + dataStr + ")";
                host.evaluateJs(expr);
            }
        }.execute();
    }

    @JavascriptInterface
    public void showButton(String id) {
        host.showButton(id);
    }

    @JavascriptInterface
    public void hideButton(String id) {
        host.hideButton(id);
    }

    @JavascriptInterface
    public void highlightButton(String id, boolean highlighted) {
        host.highlightButton();
    }

    @JavascriptInterface
    public void setCurrentPosition(int position) {
        host.setCurrentPosition(position);
    }

    @JavascriptInterface
    public void setPositionCount(int count) {
        host.setPositionCount(count);
    }

    @JavascriptInterface
    public void recordSelfEvaluationResponse(int number, int response) {
        host.recordSelfEvaluationResponse(number, response);
    }

    @JavascriptInterface
    public void markTaskAsDone() {
        host.markTaskAsDone();
    }

    @JavascriptInterface
    public void recordAssessment(int score, int availableScore) {
        host.recordAssessment(score, availableScore);
    }

    @JavascriptInterface
    public String loadState() {
        return host.loadState();
    }

    @JavascriptInterface
    public void saveState(String state) {
        host.saveState(state);
    }

    @JavascriptInterface
    public void closeBlob() {
        host.closeBlob();
    }

    @JavascriptInterface
    public void playAudio(String id) {
        host.playAudio(id);
    }

    @JavascriptInterface
    public boolean supportsCustomTabUrls() {
        return true;
    }

    @JavascriptInterface
    public void showCaption(String text) {
        host.showCaption(text);
    }

    @JavascriptInterface
    public void cancelAudio() {
        host.cancelAudio();
    }

    @JavascriptInterface
    public void restartBlob() {
        host.restartBlob();
    }

    @JavascriptInterface
    public void saveLocalText(String key, String value) {
        // The two save methods differ only in the boolean passed to StoredTextDao.save: false here
        // and true in saveSyncedText.
        StoredTextDao.save(this.publicationCode, key, value, false);
    }

    @JavascriptInterface
    public void saveSyncedText(String key, String value) {
        StoredTextDao.save(this.publicationCode, key, value, true);
    }

    @JavascriptInterface
    public void nativeRecordingIsAvailable(String id, String callbackId) {
        PolarBridge.ActivityHandle activity = host.getActivity();

        if (activity != null) {
            BlobHtmlActivity.BridgeState state = (BlobHtmlActivity.BridgeState) activity;
            AudioRecorder recorder = state.getActivity().audioManager;
            BookStorage storage = state.getActivity().bookStorage;
            AudioFileHelper file = recorder.recorder;
            File recordingsDir = storage.getRecordingsDir();
            // Reports false both for an id that resolves outside the recordings directory and for
            // one with no .m4a file. When there is no activity, no response is sent at all.
            boolean result = isRecordingInRecordingsDir(state, id)
                    && file.buildFile(recordingsDir, id, ".m4a").exists();
            String expr = "window.polar.recordingIsAvailableResponse('" + callbackId
                    + "', " + (result ? "true" : "false") + ")";
            host.evaluateJs(expr);
        }
    }

    @JavascriptInterface
    public void nativeRetrieveSelfEvaluationResponses(String callbackId) {
        PublicationManifest manifest = publication;
        Chapter current = chapter;
        String where = String.format("%s = ? AND %s = ?", "publication_code", "chapter_id");
        // Before a chapter is set there is nothing to look up, and the page gets an empty object.
        if (current == null) {
            host.evaluateJs("window.polar.retrieveSelfEvaluationJS('" + callbackId + "',{})");
            return;
        }
        // The arguments follow the placeholder order: publication code, then chapter id.
        String[] args = {manifest.publicationCode, current.id};
        ArrayList<SelfEvaluationDao.SelfEvaluationRecord> responses = new ArrayList<>();

        // Unlike the text and quiz reads, this query runs on the calling thread.
        // Try-with-resources closes the cursor even if reading a row throws, and rows that
        // fromCursor cannot turn into a record are skipped.
        try (Cursor cursor = SelfEvaluationDao.getWriter().rawQuery(SelfEvaluationDao.selectQuery() + " WHERE " + where, args)) {
            while (cursor.moveToNext()) {
                SelfEvaluationDao.SelfEvaluationRecord response = SelfEvaluationDao.fromCursor(manifest, cursor);
                if (response != null) {
                    responses.add(response);
                }
            }
        }

        String dataStr = "{}";

        try {
            JSONObject json = new JSONObject();
            for (SelfEvaluationDao.SelfEvaluationRecord response : responses) {
                // Keys are statement numbers and values are ratings, both as strings; for example,
                // statement 3 rated 2 gives {"3":"2"}. When two rows share a statement number, the
                // later row overwrites the earlier one.
                json.put(String.valueOf(response.statementNumber), String.valueOf(response.rating));
            }
            dataStr = json.toString();
        } catch (JSONException ex) {
        }

        String expr = "window.polar.retrieveSelfEvaluationJS('" + callbackId + "'," + dataStr + ")";
        host.evaluateJs(expr);
    }

    @JavascriptInterface
    public void nativeGetQuizScores(String taskIds, String callbackId) {
        // taskIds is passed to execute and read back as params[0]. It must be a JSON array of task
        // id strings; otherwise the page receives "{}".
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {

                JSONArray ids;
                try {
                    ids = new JSONArray(params[0]);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    return "{}";
                }

                JSONObject data = new JSONObject();

                // Each id is handled in its own try block, so an error on one entry leaves only
                // that id out of the reply.
                for (int k = 0; k < ids.length(); k += 1) {
                    try {
                        String taskId = ids.getString(k);
                        JSONObject attempt = new JSONObject();
                        // A task with no summary reports zero attempts and no score. Otherwise the
                        // score is a percentage of the maximum, so 3 of 4 gives 75.0. A zero
                        // maximum yields a non-finite number, which JSONObject rejects, so that
                        // task is left out.
                        PerformanceStore.AttemptSummary summary = PerformanceStore.summarizeAttempts(publication, taskId);
                        if (summary == null) {
                            attempt.put("attempts", 0);
                        } else {
                            attempt.put("attempts", summary.attemptCount);
                            attempt.put("score", summary.score * 100.0F / summary.maxScore);
                        }
                        data.put(taskId, attempt);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                return data.toString();
            }

            @Override
            protected void onPostExecute(String jsonStr) {
                String expr = "window.polar.getQuizScoresResponse('" + callbackId + "',"
                        + jsonStr + ")";
                host.evaluateJs(expr);
            }
        }.execute(taskIds);
    }

    @JavascriptInterface
    public void nativeGetTaskStatuses(String taskIds, String callbackId) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                JSONArray ids;
                try {
                    ids = new JSONArray(params[0]);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    return "{}";
                }

                JSONObject data = new JSONObject();

                // As in nativeGetQuizScores, each id is handled on its own, and a failure drops
                // only that id from the reply.
                for (int k = 0; k < ids.length(); k += 1) {
                    try {
                        String taskId = ids.getString(k);
                        JSONObject status = new JSONObject();
                        ProgressStore.ProgressRecord record = ProgressStore.findByTask(publication, taskId);
                        // "status" is true only when a progress record exists and is marked
                        // completed.
                        status.put("status", record != null && record.completed);
                        data.put(taskId, status);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                return data.toString();
            }

            @Override
            protected void onPostExecute(String jsonStr) {
                String expr = "window.polar.getTaskStatusesResponse('" + callbackId + "',"
                        + jsonStr + ")";
                host.evaluateJs(expr);
            }
        }.execute(taskIds);
    }

    /**
     * These long-audio controls pass straight to the Host and send nothing back; only preparation
     * replies to the page, through a callback.
     */
    @JavascriptInterface
    public void pauseLongAudio(String id) {
        host.pauseLongAudio(id);
    }

    @JavascriptInterface
    public void nativeContinueLongAudio(String id) {
        host.continueLongAudio(id);
    }

    @JavascriptInterface
    public void nativeReleaseLongAudio(String id) {
        host.releaseLongAudio(id);
    }

    @JavascriptInterface
    public void nativePlayLongAudioFrom(String id, double offset) {
        host.playLongAudioFrom(id, offset);
    }

    @JavascriptInterface
    public void nativePrepareLongAudio(final String id, final String callbackId) {
        // The Host reports the outcome through this callback. The reply always has success, and it
        // has length and token only when preparation succeeded; a failure is sent as
        // {"success":false}.
        final AudioRecorder.PlaybackCallback callback = new AudioRecorder.PlaybackCallback() {
            @Override
            public void onResult(boolean success, double length, String token) {
                JSONObject result;
                try {
                    result = new JSONObject();
                    result.put("success", success);
                    if (success) {
                        result.put("length", length);
                        result.put("token", token);
                    }
                } catch (JSONException ex) {
                    result = null;
                }

                // Fallback reply when the JSON cannot be built; it reports failure.
                String arg = result != null ? result.toString() : "{success:false}";
                String js = "window.polar.prepareLongAudioResponse('" + callbackId + "', " + arg
                        + ")";
                host.evaluateJs(js);
            }
        };
        host.prepareLongAudio(id, callback);
    }
}
