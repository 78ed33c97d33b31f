/*
 * Applies the outcome of a score sync to the performance and publications tables. First it
 * subtracts the attempt counts that were sent from unsynced_attempts and clears score_needs_sync
 * on rows that still hold the exact score that was sent. Then it counts what is still unsynced for
 * the publication. From that count, whether server scores arrived and the sync number, it decides
 * whether to store the new performance_sync_num and overwrite local rows with the server's scores.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge.PublicationManifest;

/** Transaction that records the results of a successful score sync */
public final class PerformanceSyncTransaction implements DatabaseHolder.DatabaseTransaction {
    public final List<PerformanceStore.QuizScore> attempts;
    public final PublicationManifest publication;
    public final JSONArray scores;
    public final int performanceSyncNum;

    public PerformanceSyncTransaction(List<PerformanceStore.QuizScore> attempts, PublicationManifest publication, JSONArray scores, int performanceSyncNum) {
        this.attempts = attempts;
        this.publication = publication;
        this.scores = scores;
        this.performanceSyncNum = performanceSyncNum;
    }

    @Override
    public boolean apply(SQLiteDatabase db) {
        // MAX(0, ...) keeps the counter non-negative. With 5 local attempts and 3 sent the result
        // is 2, so attempts made during the sync remain pending; with 2 local and 5 sent the
        // result is 0.
        SQLiteStatement updateAttempts = db.compileStatement(
            String.format("UPDATE %s SET %s = MAX(0, %s - ?) WHERE %s = ? AND %s = ?", new Object[]{"performance", "unsynced_attempts", "unsynced_attempts", "publication_code", "quiz_id"})
        );
        // The flag is cleared only if score, max_score and updated still equal the sent values. A
        // better score written meanwhile by PerformanceInsertTransaction changes those columns, so
        // its flag stays set.
        SQLiteStatement updateScoreSync = db.compileStatement(
            String.format("UPDATE %s SET %s = 0 WHERE %s = ? AND %s = ? AND %s = ? AND %s = ? AND %s = ?", new Object[]{"performance", "score_needs_sync", "publication_code", "quiz_id", "score", "max_score", "updated"})
        );
        if (this.attempts != null) {
            for (PerformanceStore.QuizScore qs : this.attempts) {
                updateAttempts.bindLong(1, qs.unsyncedAttempts);
                updateAttempts.bindString(2, qs.publicationCode);
                updateAttempts.bindString(3, qs.quizId);
                updateAttempts.executeUpdateDelete();
                if (qs.scoreNeedsSync) {
                    updateScoreSync.bindString(1, qs.publicationCode);
                    updateScoreSync.bindString(2, qs.quizId);
                    updateScoreSync.bindLong(3, qs.score);
                    updateScoreSync.bindLong(4, qs.maxScore);
                    updateScoreSync.bindLong(5, qs.updated.intValue());
                    updateScoreSync.executeUpdateDelete();
                }
            }
        }
        updateAttempts.close();
        updateScoreSync.close();

        // count remaining unsynced attempts or scores for this publication
        SQLiteStatement countUnsynced = db.compileStatement(
            String.format(
                "SELECT sum(%s + %s) FROM %s WHERE %s = ?",
                new Object[]{"unsynced_attempts", "score_needs_sync", "performance", "publication_code"}));
        countUnsynced.bindString(1, this.publication.publicationCode);
        long unsyncedCount = countUnsynced.simpleQueryForLong();
        countUnsynced.close();

        boolean localChangesRemain = unsyncedCount > 0L;
        boolean scoresReceived = this.scores != null;
        // Skips storing the sync number when it is -1, or when scores arrived but local changes
        // remain. For example, with scores received and 2 unsynced items, the number is not
        // advanced and the server scores below are not applied.
        if ((localChangesRemain && scoresReceived || this.performanceSyncNum == -1) == false) {
            SQLiteStatement updateSyncNum = db.compileStatement(
                String.format(
                    "UPDATE %s SET %s = ? WHERE %s = ?",
                    new Object[]{"publications", "performance_sync_num", "code"}));
            updateSyncNum.bindLong(1, this.performanceSyncNum);
            updateSyncNum.bindString(2, this.publication.publicationCode);
            updateSyncNum.execute();
            updateSyncNum.close();
        }

        // Replaces local rows with the server's scores, with their counters zeroed, only when
        // nothing local is pending. A malformed entry stops the loop and returns false.
        if (scoresReceived && !localChangesRemain) {
            for (int i = 0; i < this.scores.length(); ++i) {
                try {
                    JSONObject score = this.scores.getJSONObject(i);
                    ContentValues cv = new ContentValues();
                    cv.put("publication_code", this.publication.publicationCode);
                    cv.put("quiz_id", score.getString("quiz_id"));
                    cv.put("score", score.getString("score"));
                    cv.put("max_score", score.getString("max_score"));
                    cv.put("unsynced_attempts", 0);
                    cv.put("score_needs_sync", 0);
                    db.insertWithOnConflict("performance", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }
}
