/*
 * Provides static helpers for the self_evaluation table. saveRating writes a rating with REPLACE
 * through a shared, lazily created DatabaseWriter. deleteForPublication removes a publication's
 * rows, and selectQuery builds a SELECT over COLUMNS. fromCursor turns one cursor row, in that
 * column order, into a SelfEvaluationRecord. Because fromCursor reads by index, COLUMNS,
 * selectQuery and those index reads must change together.
 */
package app.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bridge.Chapter;
import app.bridge.PublicationManifest;
import app.bridge.BaseActivity;
import app.bridge.ReaderComponent;

public final class SelfEvaluationDao {

    static final String TABLE_NAME = "self_evaluation";

    static final String COL_ID = "_id";
    static final String COL_PUBLICATION_CODE = "publication_code";
    static final String COL_CHAPTER_ID = "chapter_id";
    static final String COL_STATEMENT_NUMBER = "statement_number";
    static final String COL_RATING = "rating";
    static final String COL_IS_UPLOADED = "is_uploaded";
    static final String COL_CREATED = "created";
    static final String COL_UPDATED = "updated";

    /**
     * The order matters: fromCursor reads the columns by index, 0 through 7, in exactly this
     * order.
     */
    public static final String[] COLUMNS = new String[]{
        SelfEvaluationDao.COL_ID,
        SelfEvaluationDao.COL_PUBLICATION_CODE,
        SelfEvaluationDao.COL_CHAPTER_ID,
        SelfEvaluationDao.COL_STATEMENT_NUMBER,
        SelfEvaluationDao.COL_RATING,
        SelfEvaluationDao.COL_IS_UPLOADED,
        SelfEvaluationDao.COL_CREATED,
        SelfEvaluationDao.COL_UPDATED
    };

    /**
     * Shared by every call in this class; getWriter creates it on first use.
     */
    public static DatabaseWriter writer = null;

    public static final class SelfEvaluationRecord {
        public long id;
        public Chapter chapter;
        public int statementNumber;
        public int rating;
        public Integer updated;

        public SelfEvaluationRecord(
                long id,
                Chapter chapter,
                int statementNumber,
                int rating,
                Integer updated) {
            this.id = id;
            this.chapter = chapter;
            this.statementNumber = statementNumber;
            this.rating = rating;
            this.updated = updated;
        }
    }

    /**
     * The rating must be in the range 1 to 5, so 0 or 6 throws. The component is cast to
     * BaseActivity to reach its publication. The row is written with is_uploaded 0, which counts
     * it as a local change in SelfEvaluationUploadStep's count of rows not yet uploaded.
     */
    public static void saveRating(@NonNull ReaderComponent component,
                                @NonNull Chapter chapter,
                                int statementNumber,
                                int rating) {
        if (rating < 1 || rating > 5) {
            throw new IllegalArgumentException("Bad self-evaluation rating: " + rating);
        }
        PublicationManifest publication = ((BaseActivity) component).publication;

        // A statement number the publication does not define yields null here and is rejected
        // before anything is written.
        if (null == publication.selfEvaluations.get(statementNumber)) {
            throw new IllegalArgumentException(
                    "No such self-evaluation statement in publication: " + statementNumber);
        }

        ContentValues insertVals = new ContentValues();
        insertVals.put(COL_PUBLICATION_CODE, publication.publicationCode);
        insertVals.put(COL_CHAPTER_ID, chapter.id);
        insertVals.put(COL_STATEMENT_NUMBER, statementNumber);
        insertVals.put(COL_RATING, rating);
        insertVals.put(COL_IS_UPLOADED, 0);
        // The time is stored in whole seconds since the epoch and narrowed to int.
        long updated = System.currentTimeMillis() / 1000;
        insertVals.put(COL_UPDATED, (int) updated);

        // With CONFLICT_REPLACE, a row that clashes with an existing one on a table constraint
        // replaces that row instead of failing.
        getWriter().insertWithConflict(
                SelfEvaluationDao.TABLE_NAME, insertVals, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void deleteForPublication(SQLiteDatabase db, String publicationCode) {
        String where = String.format("%s = ?", SelfEvaluationDao.COL_PUBLICATION_CODE);
        String[] whereArgs = new String[]{ publicationCode };
        db.delete(SelfEvaluationDao.TABLE_NAME, where, whereArgs);
    }

    public static String selectQuery() {
        StringBuilder buf = new StringBuilder();
        for (String column : COLUMNS) {
            buf.append(column).append(",");
        }
        // Removes only the trailing comma, giving "SELECT _id,publication_code,...,updated FROM
        // self_evaluation".
        buf = new StringBuilder(buf.toString().replaceAll(",$", ""));
        return String.format("SELECT %s FROM %s",
                buf.toString(), SelfEvaluationDao.TABLE_NAME);
    }

    @Nullable
    @SuppressWarnings("ConstantConditions")
    public static SelfEvaluationRecord fromCursor(PublicationManifest publication, Cursor c) {
        try {
            long id = c.getLong(0);
            // The created, publication code and is_uploaded columns are read but not used.
            c.getInt(6);
            c.getString(1);
            Chapter chapter = publication.getChapter(c.getString(2));
            int statementNumber = c.getInt(3);
            int rating = c.getInt(4);
            c.getInt(5);
            Integer updated = null;
            // A NULL updated column stays null in the record rather than becoming 0.
            if (!c.isNull(7)) {
                updated = c.getInt(7);
            }
            // Throw an exception if the statement number is invalid.
            publication.getSelfEvaluation(statementNumber);

            return new SelfEvaluationRecord(
                    id, chapter, statementNumber, rating, updated);
        } catch (NullPointerException | IllegalStateException | PublicationManifest.NotFoundException e) {
            // Rows that can't be read or that refer to unknown content are skipped.
            return null;
        }
    }

    /**
     * Creates the shared writer on the first call and returns that same instance afterwards.
     */
    public static DatabaseWriter getWriter() {
        if (null == SelfEvaluationDao.writer) {
            SelfEvaluationDao.writer = new DatabaseWriter();
        }
        return SelfEvaluationDao.writer;
    }
}
