/*
 * Runs as a DatabaseHolder transaction. It looks up performance_v16 in sqlite_master and returns
 * true at once if that table is absent. Otherwise, for each chapter with an assessment quiz, it
 * copies the latest old record into performance together with a count of unsynced attempts. It
 * then deletes this publication's old rows, and drops the table once no rows remain for any
 * publication.
 */
package app.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.bridge.Chapter;
import app.bridge.PublicationManifest;

/**
 * Moves a publication's scores from the old performance_v16 table into the performance table,
 * dropping the old table once it is empty.
 */
public final class PerformanceMigration implements DatabaseHolder.DatabaseTransaction {

    public final PublicationManifest publication;

    public PerformanceMigration(PublicationManifest publication) {
        this.publication = publication;
    }

    @Override
    public final boolean apply(SQLiteDatabase db) {
        String publicationCode = this.publication.publicationCode;

        // The cursor has a row only if the table exists, so moveToFirst alone gives the answer.
        Cursor cursor = db.query(
                "sqlite_master", null, "type='table' AND name='performance_v16'", null, null,
                null, null, null);
        boolean tableExists = false;
        // On failure the cursor is closed and the error is rethrown, so the cursor is not left
        // open.
        try {
            tableExists = cursor.moveToFirst();
        } catch (Throwable error) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable ignored) {
                }
            }
            throw error;
        }
        cursor.close();

        if (!tableExists) {
            return true;
        }

        // As an example, take a chapter with old rows _id 3 (uploaded) and _id 5 (not uploaded).
        // sum(1 - is_uploaded) is 1 and max(_id) is 5, so row 5's score, max_score and created are
        // inserted with unsynced_attempts 1 and score_needs_sync 1. A chapter with no old rows
        // makes the aggregate return one row of NULLs, the join matches nothing, and nothing is
        // inserted.
        SQLiteStatement stmt = db.compileStatement(
                // Fetch the most recently updated score.
                "INSERT INTO performance (" +
                        // Keys.
                        "publication_code, quiz_id, " +
                        // Values.
                        "score, max_score, unsynced_attempts, updated, score_needs_sync) " +
                        "SELECT publication_code, ?, score, max_score, unsynced_attempts, created, " +
                        "1 - performance_scores.is_uploaded " +
                        "FROM (" +
                        // Count unsynced attempts, and find latest update.
                        "SELECT sum(1 - is_uploaded) AS unsynced_attempts, max(_id) AS last_record " +
                        "FROM performance_v16 WHERE publication_code = ? AND chapter_id = ?) " +
                        "AS performance_lr " +
                        "INNER JOIN performance_v16 AS performance_scores " +
                        "ON (performance_lr.last_record = performance_scores._id);");
        for (Chapter c : this.publication.getChapters()) {
            if (c.assessmentQuizId != null) {
                // A single compiled statement is reused for every chapter; each bind overwrites
                // the previous chapter's values before executeInsert.
                stmt.bindString(1, c.assessmentQuizId);
                stmt.bindString(2, this.publication.publicationCode);
                stmt.bindString(3, c.id);
                stmt.executeInsert();
            }
        }
        stmt.close();

        db.delete(
                "performance_v16", "publication_code = ?",
                new String[]{this.publication.publicationCode});

        stmt = db.compileStatement("SELECT COUNT(*) FROM performance_v16");
        // Rows belonging to other publications keep the table in place until those publications
        // are migrated as well.
        if (stmt.simpleQueryForLong() == 0) {
            db.execSQL("DROP TABLE performance_v16");
        }
        stmt.close();
        return true;
    }
}
