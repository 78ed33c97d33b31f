/*
 * Sends one publication's unsynced reading data to the server and applies the reply. That data
 * covers progress, self-evaluations, quiz scores, stored texts and notes, plus its favourite state
 * and per-store sync numbers. syncPublication reads the pending rows from each store and posts
 * them as one form to "submit-tracking-data-2". It then hands each part of the JSON reply, with
 * the rows it sent, to that store's transaction, and finishes with applyServerState for
 * publication-level fields. SyncAllTask runs this for every synced publication and
 * PublicationSyncTask runs it for one, both on a shared executor. syncPublication is synchronized,
 * so the two never interleave. deletePublicationData wipes local data when the reply asks for a
 * reset.
 */
package api;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.bridge.PolarBridge;
import app.bridge.PublicationManifest;
import app.reader.AppSupport;
import app.reader.AppUtils;
import app.reader.BookStorage;
import app.reader.ReaderPrefs;
import app.sync.NoteResetTransaction;
import app.sync.NoteStore;
import app.sync.NoteSyncStep;
import app.sync.PerformanceStore;
import app.sync.PerformanceSyncTransaction;
import app.sync.ProgressStore;
import app.sync.ProgressUploadTransaction;
import app.sync.PublicationChangeNotifier;
import app.sync.PublicationStore;
import app.sync.SelfEvaluationDao;
import app.sync.SelfEvaluationUploadStep;
import app.sync.StoredTextDao;
import app.sync.StoredTextSyncStep;
import app.sync.TableColumns;

import concurrency.ExecutorHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.nimbl.hackneyvs.R;

/**
 * Holds only static entry points and two background tasks, so it carries no per-instance state;
 * all shared state lives in the stores it calls.
 */
public final class SyncHelper {
    /**
     * Does nothing when no auth token is stored. The token is read here on the calling thread and
     * passed into the task, so a token change after this call does not affect that run.
     */
    public static void syncAll(final boolean force) {
        BearApplication app = BearApplication.instance;

        if (AppSupport.hasAuthToken(app)) {
            String authToken = ReaderPrefs.getAuthToken(app);

            // Returns at once; the task's Boolean result is not read by this caller.
            new SyncAllTask(force, authToken).executeOnExecutor(ExecutorHolder.getExecutor(), new Void[0]);
        }
    }

    /**
     * Collects every pending change for one publication, posts them in a single request and
     * applies the server's reply. Returns false when the publication is unknown locally, the
     * request fails, the reply is not JSON or it cannot be parsed. Syncs run one at a time, so a
     * pending row is sent again only after the reply to its last request has been applied.
     */
    public static synchronized boolean syncPublication(PublicationManifest publication, boolean force,
        String authToken) {
        // A missing local row ends the sync with false before any store is queried or any request
        // is made.
        PublicationStore.Publication publicationRecord =
            PublicationStore.getByCode(publication.publicationCode);

        if (publicationRecord == null) {
            return false;
        }

        // Each pair becomes one form field of the POST; fields that are only sometimes present,
        // like text_sync_num or is_favourite, are simply not added.
        List<Pair<String, String>> vars = new ArrayList<>();
        vars.add(new Pair<>("token", authToken));
        vars.add(new Pair<>("platform", "a"));
        vars.add(
            new Pair<>("app_version", Integer.toString(BearApplication.instance.getResources()
                .getInteger(R.integer.app_version))));
        vars.add(new Pair<>("publication_code", publication.publicationCode));
        // Seconds, by integer division of the millisecond clock: 5,999 ms gives "5".
        vars.add(new Pair<>("current_time", String.valueOf(System.currentTimeMillis() / 1000)));
        // Each store's sync number is sent as stored locally; the reply's matching number, or -1
        // when absent, is later passed to that store's transaction.
        vars.add(new Pair<>("progress_sync_num", String.valueOf(publicationRecord.progressSyncNum)));
        vars.add(
            new Pair<>("performance_sync_num", String.valueOf(publicationRecord.performanceSyncNum)));
        vars.add(new Pair<>("self_evaluation_sync_num",
            String.valueOf(publicationRecord.selfEvaluationSyncNum)));
        // The same hasConvertedStoredText flag gates this field, the stored-text query and
        // applying the text reply, so the three stay consistent.
        if (publicationRecord.hasConvertedStoredText) {
            vars.add(new Pair<>("text_sync_num", String.valueOf(publicationRecord.textSyncNum)));
        }
        vars.add(new Pair<>("note_sync_num", String.valueOf(publicationRecord.noteSyncNum)));

        // A pending favourite change (202 or 203) alone is reason enough to submit
        boolean isFavouriteExplicit = false;
        String isFavouriteStr = null;
        String favouriteSyncStr = null;
        // Any reason value other than 201, 202 or 203 leaves both strings null, so neither
        // favourite field is sent. Value 201 sends the state as "synced" but does not by itself
        // make a submit needed.
        switch (publicationRecord.favouriteNeedsSyncReason) {
            case 201:
                isFavouriteStr = publicationRecord.isFavourite ? "true" : "false";
                favouriteSyncStr = "synced";
                break;
            case 202:
                isFavouriteExplicit = true;
                isFavouriteStr = publicationRecord.isFavourite ? "true" : "false";
                favouriteSyncStr = "activity";
                break;
            case 203:
                isFavouriteExplicit = true;
                isFavouriteStr = publicationRecord.isFavourite ? "true" : "false";
                favouriteSyncStr = "explicit";
                break;
        }

        if (isFavouriteStr != null) {
            vars.add(new Pair<>("is_favourite", isFavouriteStr));
            vars.add(new Pair<>("favourite_sync", favouriteSyncStr));
        }

        // Sent on every request, whether or not anything else is pending.
        vars.add(new Pair<>("reset_count", String.valueOf(publicationRecord.resetCount)));

        List<ProgressStore.ProgressRecord> progressList = new ArrayList<>();
        // Starts from the favourite flag; each store below that yields a non-empty, serialisable
        // list also sets it.
        boolean needsSync = isFavouriteExplicit;

        // Selects this publication's progress rows (the bound code matches column 2) whose column
        // 7 is 0.
        String progressQuery = ProgressStore.selectQuery() +
            " WHERE " + TableColumns.progressColumn(2) + " = ? " +
            " AND " + TableColumns.progressColumn(7) + "= 0";
        String[] progressArgs = new String[]{ publication.publicationCode };
        Cursor progressCursor = ProgressStore.getDbHelper().rawQuery(progressQuery, progressArgs);
        // The finally block closes the cursor even if readProgress throws. A failing close is
        // swallowed so it cannot hide that exception. Rows readProgress returns as null are
        // skipped.
        try {
            while (progressCursor.moveToNext()) {
                ProgressStore.ProgressRecord record = ProgressStore.readProgress(publication, progressCursor);
                if (record != null) {
                    progressList.add(record);
                }
            }
        } finally {
            if (progressCursor != null) {
                try {
                    progressCursor.close();
                } catch (Throwable ignored) { }
            }
        }

        // If serialising fails, the field is left out, needsSync is not set by this list, and
        // progressList becomes null, which is what the reply's progress transaction then receives.
        if (!progressList.isEmpty()) {
            try {
                String progressJson = progressToJson(progressList);
                vars.add(new Pair<>("progress", progressJson));
                needsSync = true;
            } catch (JSONException e) {
                e.getMessage();
                progressList = null;
            }
        }

        // Same pattern for self-evaluations: rows for this publication whose column 6 is 0, read
        // through the writer helper.
        List<SelfEvaluationDao.SelfEvaluationRecord> evaluationList = new ArrayList<>();
        String evaluationQuery = SelfEvaluationDao.selectQuery() +
            " WHERE " + TableColumns.selfEvaluationColumn(2) + " = ? " +
            " AND " + TableColumns.selfEvaluationColumn(6) + "= 0";
        String[] evalArgs = new String[]{ publication.publicationCode };
        Cursor evalCursor = SelfEvaluationDao.getWriter().rawQuery(evaluationQuery, evalArgs);
        try {
            while (evalCursor.moveToNext()) {
                SelfEvaluationDao.SelfEvaluationRecord record =
                    SelfEvaluationDao.fromCursor(publication, evalCursor);
                if (record != null) {
                    evaluationList.add(record);
                }
            }
        } finally {
            if (evalCursor != null) {
                try {
                    evalCursor.close();
                } catch (Throwable ignored) { }
            }
        }

        if (!evaluationList.isEmpty()) {
            try {
                String evaluationJson = selfEvaluationToJson(evaluationList);
                vars.add(new Pair<>("self_evaluation", evaluationJson));
                needsSync = true;
            } catch (JSONException e) {
                e.getMessage();
                evaluationList = null;
            }
        }

        // Quiz rows for this publication where column 6 is above 0 or column 8 is 1, ordered by
        // column 1, so the JSON array keeps that order.
        List<PerformanceStore.QuizScore> quizList = new ArrayList<>();
        String quizQuery = PerformanceStore.selectQuery() +
            " WHERE " + TableColumns.performanceColumn(2) + " = ? " +
            " AND (" + TableColumns.performanceColumn(6) + " > 0 " +
            " OR " + TableColumns.performanceColumn(8) + " = 1)" +
            " ORDER BY " + TableColumns.performanceColumn(1);
        String[] quizArgs = new String[]{ publication.publicationCode };
        Cursor quizCursor = PerformanceStore.getDbHelper().rawQuery(quizQuery, quizArgs);
        try {
            while (quizCursor.moveToNext()) {
                PerformanceStore.QuizScore quizScore =
                    PerformanceStore.readPerformance(publication, quizCursor);
                if (quizScore != null) {
                    quizList.add(quizScore);
                }
            }
        } finally {
            if (quizCursor != null) {
                try {
                    quizCursor.close();
                } catch (Throwable ignored) { }
            }
        }

        if (!quizList.isEmpty()) {
            try {
                String quizJson = performanceToJson(quizList);
                vars.add(new Pair<>("performance", quizJson));
                needsSync = true;
            } catch (JSONException e) {
                e.getMessage();
                quizList = null;
            }
        }

        // Stays null when the publication has no converted stored text; the reply step for texts
        // is skipped in that case too.
        List<StoredTextDao.StoredTextRecord> textList = null;
        if (publicationRecord.hasConvertedStoredText) {
            String publicationCode = publication.publicationCode;
            // Rows for this publication whose column 6 is 1.
            String textSelection = TableColumns.storedTextColumn(2) + " = ? AND " +
                TableColumns.storedTextColumn(6) + " = 1;";
            String[] textArgs = new String[]{ publicationCode };
            textList = StoredTextDao.query(textSelection, textArgs);
            if (!textList.isEmpty()) {
                try {
                    String textJson = syncedTextsToJson(textList);
                    vars.add(new Pair<>("synced_texts", textJson));
                    needsSync = true;
                } catch (JSONException e) {
                    e.getMessage();
                    textList = null;
                }
            }
        }

        List<NoteStore.NoteRecord> noteList = null;
        // Notes for this publication whose column 7 is 1.
        String noteSelection = TableColumns.noteColumn(2) + " = ? AND " +
            TableColumns.noteColumn(7) + " = 1;";
        String[] noteArgs = new String[]{ publication.publicationCode };
        String noteQuery = NoteStore.buildSelectQuery() +
            " WHERE " + noteSelection + ";";
        noteList = new ArrayList<>();
        Cursor noteCursor = NoteStore.getHelper().rawQuery(noteQuery, noteArgs);
        while (noteCursor.moveToNext()) {
            NoteStore.NoteRecord note = NoteStore.readNote(publication, noteCursor);
            if (note != null) {
                noteList.add(note);
            }
        }
        noteCursor.close();

        if (!noteList.isEmpty()) {
            try {
                String notesJson = notesToJson(noteList);
                vars.add(new Pair<>("notes", notesJson));
                needsSync = true;
            } catch (JSONException e) {
                e.getMessage();
                noteList = null;
            }
        }

        // force only matters when nothing is pending; it makes the request go out anyway to fetch
        // the server's state.
        if (!needsSync) {
            needsSync = force;
        }

        // With nothing pending and no force, no request is made and the sync counts as successful.
        if (!needsSync) {
            return true;
        }

        ApiClient.ApiResponse response = null;
        try {
            // On an IOException nothing local has changed, so the pending rows are selected again
            // on the next sync.
            response = ApiClient.postForm("submit-tracking-data-2", vars);
        } catch (IOException e) {
            e.getMessage();
            return false;
        }

        // Only a JSON reply is applied; any other content type returns false and leaves local data
        // untouched.
        if ("application/json".equals(response.contentType)) {
            JSONObject json = null;
            try {
                // The constructor throws JSONException when the body is not valid JSON. Control
                // then goes to the catch, so nothing from the reply is applied.
                json = new JSONObject(response.body);
                // The reset runs before any reply data is written, so the server's progress,
                // scores and notes land in stores that were just cleared.
                if (json.optBoolean("do_reset")) {
                    deletePublicationData(publication.publicationCode);
                }

                // Each store transaction gets the rows that were sent, the reply array (null when
                // missing) and the reply's sync number (-1 when missing).
                int progressSyncNum = json.optInt("progress_sync_num", -1);
                JSONArray progressArray = json.optJSONArray("progress");
                ProgressUploadTransaction progressTx = new ProgressUploadTransaction(
                    progressList, progressSyncNum, publication, progressArray);
                ProgressStore.getDbHelper().runTransaction(progressTx);
                // The percentage is recomputed only after the progress transaction has run, so it
                // reflects the merged rows.
                ProgressStore.updateProgressPercent(publication);

                int evalSyncNum = json.optInt("self_evaluation_sync_num", -1);
                JSONArray evalArray = json.optJSONArray("self_evaluation");
                SelfEvaluationUploadStep evalTx = new SelfEvaluationUploadStep(
                    evaluationList, publication, evalArray, evalSyncNum);
                SelfEvaluationDao.getWriter().runTransaction(evalTx);

                int perfSyncNum = json.optInt("performance_sync_num", -1);
                JSONArray perfArray = json.optJSONArray("performance");
                PerformanceSyncTransaction perfTx = new PerformanceSyncTransaction(
                    quizList, publication, perfArray, perfSyncNum);
                PerformanceStore.getDbHelper().runTransaction(perfTx);
                // Likewise recomputed after the performance transaction.
                PerformanceStore.updatePerformancePercent(publication);

                if (publicationRecord.hasConvertedStoredText) {
                    int textSyncNum = json.optInt("text_sync_num", -1);
                    JSONArray textArray = json.optJSONArray("synced_texts");
                    StoredTextSyncStep textTx = new StoredTextSyncStep(
                        textList, textArray, publication.publicationCode, textSyncNum);
                    StoredTextDao.getWriter().runTransaction(textTx);
                }

                int noteSyncNum = json.optInt("note_sync_num", -1);
                JSONArray notesArray = json.optJSONArray("notes");
                // Notes get two reply arrays, note_ids and notes, alongside the notes that were
                // sent.
                JSONArray noteIdsArray = json.optJSONArray("note_ids");
                NoteSyncStep noteTx = new NoteSyncStep(
                    noteList, noteIdsArray, notesArray, publication, noteSyncNum);
                NoteStore.getHelper().runTransaction(noteTx);

                // Runs last, after every store transaction, using the snapshot read before the
                // request.
                applyServerState(publicationRecord, json);
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        response.firstLine.startsWith("ERROR");
        return false;
    }

    /**
     * Reloads the publication by code instead of writing to the passed object. The passed copy is
     * the snapshot taken before the request, so comparing the two shows local favourite edits made
     * while the request was in flight. No row means nothing is applied.
     */
    public static void applyServerState(PublicationStore.Publication localPublication,
        JSONObject serverResponse) {
        PublicationStore.Publication publication =
            PublicationStore.getByCode(localPublication.code);
        if (publication == null) {
            return;
        }

        // optString gives "" for a missing key, so a missing or unknown value leaves completeness
        // unchanged.
        String completeness = serverResponse.optString("completeness");
        if ("newly-complete".equals(completeness) ||
            "already-complete".equals(completeness)) {
            publication.setCompleteness(103);
        } else if ("incomplete".equals(completeness)) {
            publication.setCompleteness(102);
        } else if ("no-data".equals(completeness)) {
            publication.setCompleteness(101);
        }

        // optInt gives 0 for a missing key, so a missing timestamp and an explicit 0 both clear
        // the stored value to null.
        int completedTimestamp = serverResponse.optInt("completed_timestamp");
        if (completedTimestamp == 0) {
            publication.setCompletedTimestamp(null);
        } else {
            publication.setCompletedTimestamp(completedTimestamp);
        }

        int lastActive = serverResponse.optInt("last_active");
        if (lastActive == 0) {
            publication.setServerLastActive(null);
        } else {
            publication.setServerLastActive(lastActive);
        }

        // Only take the server's favourite state if nothing changed locally meanwhile
        if (publication.isFavourite == localPublication.isFavourite &&
            publication.favouriteNeedsSyncReason == localPublication.favouriteNeedsSyncReason) {
            // Marks the favourite as the state sent as "synced". The favourite itself is
            // overwritten only when the reply has is_favourite.
            publication.setFavouriteNeedsSyncReason(201);
            if (serverResponse.has("is_favourite")) {
                publication.setFavourite(serverResponse.optBoolean("is_favourite"));
            }
        }

        // A missing key yields -1 and is ignored. The count is written and the row marked for
        // saving only when it differs, e.g. stored 2 and reply 3.
        int resetCount = serverResponse.optInt("reset_count", -1);
        if (resetCount >= 0) {
            if (publication.resetCount != resetCount) {
                publication.resetCount = resetCount;
                publication.needsSave = true;
            }
        }

        // One save after every field above has been set.
        publication.saveIfDirty();
    }

    /**
     * Returns null when the manifest code is "error" or no token is stored; otherwise it returns
     * the started task so the caller can follow or cancel it.
     */
    public static PublicationSyncTask startPublicationSync(PublicationManifest publication,
        boolean force) {
        if (publication.publicationCode.equals("error")) {
            return null;
        }

        BearApplication app = BearApplication.instance;
        if (!AppSupport.hasAuthToken(app)) {
            return null;
        }

        String authToken = ReaderPrefs.getAuthToken(app);
        PublicationSyncTask task = new PublicationSyncTask(publication, force, authToken);
        task.executeOnExecutor(ExecutorHolder.getExecutor(), new Void[0]);
        return task;
    }

    /**
     * Wipes the publication's local data in four steps. It deletes the recordings tree
     * var_/recordings/<code> under external files, runs NoteResetTransaction on the publication
     * database and clears the "pub.<code>" preferences. It then removes Polar data.
     */
    public static void deletePublicationData(String publicationCode) {
        Context context = BearApplication.instance;
        File varDir = new File(context.getExternalFilesDir(null), "var_");
        File recordingsDir = new File(varDir, "recordings");
        File publicationRecordingsDir = new File(recordingsDir, publicationCode);
        AppUtils.deleteTree(publicationRecordingsDir);

        // Listeners are notified only when the transaction reports success.
        if (PublicationStore.getHelper().runTransaction(new NoteResetTransaction(publicationCode))) {
            PublicationChangeNotifier.notifyChanged(publicationCode);
        }

        String prefsName = "pub." + publicationCode;
        // For code "abc" this is the preferences file "pub.abc"; apply() writes the cleared state
        // asynchronously.
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
        PolarBridge.deletePolarDataForPublication(context, publicationCode);
    }

    /**
     * Serialises notes to a JSON array string, one object per note in list order. Each note is
     * sent with both its local id and its server id, and a null server id or text is sent as JSON
     * null rather than dropped.
     */
    public static String notesToJson(List<NoteStore.NoteRecord> notes)
        throws JSONException {
        JSONArray array = new JSONArray();
        Iterator<NoteStore.NoteRecord> iterator = notes.iterator();

        while (iterator.hasNext()) {
            NoteStore.NoteRecord note = iterator.next();
            JSONObject object = new JSONObject();

            object.put("client_id", note.noteId);
            // The server_id field is filled from note.serverId, and null is sent explicitly
            // instead of leaving the key out.
            object.put("server_id",
                note.serverId == null ? JSONObject.NULL : note.serverId);
            object.put("page_id", note.page.id);
            object.put("content", note.text == null ? JSONObject.NULL : note.text);
            object.put("timestamp", note.updatedTime);
            array.put(object);
        }

        return array.toString();
    }

    /**
     * The score, max_score and timestamp fields are sent only when scoreNeedsSync is set; attempts
     * is always sent. A row with scoreNeedsSync false and 2 unsynced attempts becomes
     * {"quiz_id":…, "attempts":2}.
     */
    public static String performanceToJson(List<PerformanceStore.QuizScore> scores)
        throws JSONException {
        JSONArray array = new JSONArray();
        Iterator<PerformanceStore.QuizScore> iterator = scores.iterator();

        while (iterator.hasNext()) {
            PerformanceStore.QuizScore score = iterator.next();
            JSONObject object = new JSONObject();
            object.put("quiz_id", score.quizId);
            if (score.scoreNeedsSync) {
                object.put("score", score.score);
                object.put("max_score", score.maxScore);
                object.put("timestamp", score.updated);
            }
            object.put("attempts", score.unsyncedAttempts);
            array.put(object);
        }

        return array.toString();
    }

    /**
     * Each progress entry carries only its page's task id and the completion flag.
     */
    public static String progressToJson(List<ProgressStore.ProgressRecord> progressList)
        throws JSONException {
        JSONArray array = new JSONArray();
        Iterator<ProgressStore.ProgressRecord> iterator = progressList.iterator();

        while (iterator.hasNext()) {
            ProgressStore.ProgressRecord record = iterator.next();
            JSONObject object = new JSONObject();
            object.put("task_id", record.page.taskId);
            // is_completed is taken from the record's completed field.
            object.put("is_completed", record.completed);
            array.put(object);
        }

        return array.toString();
    }

    /**
     * One object per evaluation, keyed by chapter id and statement number, with the rating and its
     * update time.
     */
    public static String selfEvaluationToJson(
        List<SelfEvaluationDao.SelfEvaluationRecord> evaluations) throws JSONException {
        JSONArray array = new JSONArray();
        Iterator<SelfEvaluationDao.SelfEvaluationRecord> iterator = evaluations.iterator();

        while (iterator.hasNext()) {
            SelfEvaluationDao.SelfEvaluationRecord evaluation = iterator.next();
            JSONObject object = new JSONObject();
            object.put("chapter_id", evaluation.chapter.id);
            object.put("statement_number", evaluation.statementNumber);
            object.put("rating", evaluation.rating);
            object.put("timestamp", evaluation.updated);
            array.put(object);
        }

        return array.toString();
    }

    /**
     * A null value or update time is sent as JSON null, so the key is always present.
     */
    public static String syncedTextsToJson(List<StoredTextDao.StoredTextRecord> texts)
        throws JSONException {
        JSONArray array = new JSONArray();
        Iterator<StoredTextDao.StoredTextRecord> iterator = texts.iterator();

        while (iterator.hasNext()) {
            StoredTextDao.StoredTextRecord text = iterator.next();
            JSONObject object = new JSONObject();
            object.put("key", text.key);
            object.put("value", text.value == null ? JSONObject.NULL : text.value);
            object.put("timestamp", text.updated == null ? JSONObject.NULL : text.updated);
            array.put(object);
        }

        return array.toString();
    }

    /**
     * Syncs a single publication with the token captured when the task was created.
     */
    public static final class PublicationSyncTask extends AsyncTask<Void, Void, Boolean> {
        public PublicationManifest publication;

        public boolean force;

        public String token;

        public PublicationSyncTask(PublicationManifest publication,
            boolean force, String authToken) {
            this.publication = publication;
            this.force = force;
            this.token = authToken;
        }

        /**
         * Runs on the executor thread. Since syncPublication is synchronized, this waits for any
         * other sync already in progress.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            return SyncHelper.syncPublication(this.publication, this.force, this.token);
        }
    }

    /**
     * Syncs every stored publication in turn with one token and one force flag.
     */
    public static final class SyncAllTask extends AsyncTask<Void, Void, Boolean> {
        public boolean force;

        public String token;

        public SyncAllTask(boolean isForce, String authToken) {
            this.force = isForce;
            this.token = authToken;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Any failure makes the overall result false, but the loop still tries the remaining
            // publications: with three publications where the second fails, all three are
            // attempted and false is returned.
            boolean success = true;

            Map<String, PublicationStore.Publication> allPublications =
                PublicationStore.getAllPublications();
            Context context = BearApplication.instance;

            for (PublicationStore.Publication pub : allPublications.values()) {
                // Only publications in download state 3 or 5 are synced
                int downloadStatus = pub.downloadStatus;
                if (downloadStatus != 3 && downloadStatus != 5) {
                    continue;
                }
                // The manifest is loaded from the book's storage; a manifest whose code is "error"
                // is skipped and counts as neither success nor failure.
                PublicationManifest publicationManifest =
                    PublicationManifest.load(new BookStorage(context, pub.code));

                if (publicationManifest.publicationCode.equals("error")) {
                    continue;
                }

                boolean publicationSuccess = syncPublication(publicationManifest, force, token);
                if (success && !publicationSuccess) {
                    success = false;
                }
            }

            return success;
        }
    }
}
