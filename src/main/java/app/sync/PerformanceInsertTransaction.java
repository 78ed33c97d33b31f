/*
 * Records one quiz attempt: it makes sure a performance row exists, adds one to its attempt
 * counter and replaces its score only when the new ratio is strictly higher. The insert must come
 * first so that both UPDATE statements have a row to act on.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/** Transaction that records a quiz attempt and keeps the better score */
public final class PerformanceInsertTransaction implements DatabaseHolder.DatabaseTransaction {
    public final String publicationCode;
    public final String quizId;
    public final int score;
    public final int maxScore;

    public PerformanceInsertTransaction(String publicationCode, String quizId, int score, int maxScore) {
        this.publicationCode = publicationCode;
        this.quizId = quizId;
        this.score = score;
        this.maxScore = maxScore;
    }

    /**
     * Apply this transaction to the given SQLite database.
     *
     * @param db the SQLiteDatabase to modify
     * @return always true
     */
    @Override
    public boolean apply(SQLiteDatabase db) {
        // The zero placeholders mean a fresh row has max_score 0, so the ratio update below always
        // accepts the first attempt.
        ContentValues cv = new ContentValues();
        cv.put("publication_code", this.publicationCode);
        cv.put("quiz_id", this.quizId);
        cv.put("score", 0);
        cv.put("max_score", 0);
        cv.put("unsynced_attempts", 0);
        cv.put("score_needs_sync", 0);
        // CONFLICT_IGNORE leaves any existing row untouched, keeping its stored score and
        // counters.
        db.insertWithOnConflict("performance", null, cv, SQLiteDatabase.CONFLICT_IGNORE);

        db.execSQL(
            "UPDATE performance SET " + TableColumns.performanceColumn(6) + " = " + TableColumns.performanceColumn(6) + " + 1 WHERE " + TableColumns.performanceColumn(2) + " = ? AND " + TableColumns.performanceColumn(3) + " = ?",
            new Object[] {this.publicationCode, this.quizId}
        );

        // Compares ratios as doubles so SQLite does not truncate integer division. For example, a
        // stored 3/10 = 0.3 is replaced by a new 4/10 = 0.4, while an equal 0.4 is kept. The
        // update also stamps the current epoch seconds and sets the sync flag.
        db.execSQL(
            "UPDATE performance SET " + TableColumns.performanceColumn(4) + " = ?, " + TableColumns.performanceColumn(5) + " = ?, " + TableColumns.performanceColumn(7) + " = ?, " + TableColumns.performanceColumn(8) + " = 1" +
                " WHERE " + TableColumns.performanceColumn(2) + " = ? AND " + TableColumns.performanceColumn(3) + " = ?" +
                " AND (" + TableColumns.performanceColumn(5) + " = 0 OR CAST(" + TableColumns.performanceColumn(4) + " AS DOUBLE) / CAST(" + TableColumns.performanceColumn(5) + " AS DOUBLE) < CAST(? AS DOUBLE) / CAST(? AS DOUBLE))",
            new Object[] {this.score, this.maxScore, (int)(System.currentTimeMillis() / 1000L), this.publicationCode, this.quizId, this.score, this.maxScore}
        );

        return true;
    }
}
