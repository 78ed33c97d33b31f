/*
 * Applies the result of a self-evaluation upload as a DatabaseHolder transaction. apply marks each
 * uploaded record as uploaded, then counts the publication's rows that are still not uploaded. It
 * stores self_evaluation_sync_num when that count is zero or the server sent no answers. Only when
 * no local changes remain does it write the server's answers over the local rows. A JSON error
 * while reading the answers makes apply return false.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.bridge.PublicationManifest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SelfEvaluationUploadStep implements DatabaseHolder.DatabaseTransaction {

    public final PublicationManifest publication;
    public final List items;
    public final JSONArray answers;
    public final int syncNum;

    public SelfEvaluationUploadStep(List items, PublicationManifest publication, JSONArray answers,
                                    int syncNum) {
        this.items = items;
        this.publication = publication;
        this.answers = answers;
        this.syncNum = syncNum;
    }

    @Override
    public final boolean apply(SQLiteDatabase db) {
        String where = String.format("%s = ?", SelfEvaluationDao.COL_ID);

        // Clear sync flag on any data that we have uploaded.
        if (this.items != null) {
            for (Object i : this.items) {
                SelfEvaluationDao.SelfEvaluationRecord record =
                        (SelfEvaluationDao.SelfEvaluationRecord) i;
                String[] whereArgs = new String[]{String.valueOf(record.id)};

                ContentValues vals = new ContentValues();
                vals.put(SelfEvaluationDao.COL_IS_UPLOADED, 1);
                db.update(SelfEvaluationDao.TABLE_NAME, vals, where, whereArgs);
            }
        }

        // NOT is_uploaded matches rows whose is_uploaded is 0. The count runs after the flags
        // above are set, so it sees only rows that were not part of items.
        SQLiteStatement stmt = db.compileStatement(String.format(
                "SELECT count(*) FROM %s WHERE %s = ? AND NOT %s",
                SelfEvaluationDao.TABLE_NAME, SelfEvaluationDao.COL_PUBLICATION_CODE,
                SelfEvaluationDao.COL_IS_UPLOADED));
        stmt.bindString(1, this.publication.publicationCode);
        long rowsRemaining = stmt.simpleQueryForLong();
        stmt.close();

        boolean localChangesRemain = rowsRemaining > 0;
        boolean gotServerRecords = (this.answers != null);

        // If we have no outstanding local changes, or the server sent nothing back, store the
        // new sync number for this publication.
        if ((!localChangesRemain || !gotServerRecords) && syncNum != -1) {
            stmt = db.compileStatement(String.format(
                    "UPDATE %s SET %s = ? WHERE %s = ?",
                    "publications", "self_evaluation_sync_num",
                    "code"));
            stmt.bindLong(1, syncNum);
            stmt.bindString(2, this.publication.publicationCode);
            stmt.execute();
            stmt.close();
        }

        if (gotServerRecords && !localChangesRemain) {
            // Add any new data from the server.
            try {
                for (int i = 0; i < this.answers.length(); ++i) {
                    JSONObject data = this.answers.getJSONObject(i);

                    ContentValues vals = new ContentValues();
                    vals.put(SelfEvaluationDao.COL_PUBLICATION_CODE, this.publication.publicationCode);
                    vals.put(SelfEvaluationDao.COL_CHAPTER_ID, data.getString(
                        SelfEvaluationDao.COL_CHAPTER_ID));
                    vals.put(SelfEvaluationDao.COL_STATEMENT_NUMBER, data.getString(
                        SelfEvaluationDao.COL_STATEMENT_NUMBER));
                    vals.put(SelfEvaluationDao.COL_RATING, data.getString(
                        SelfEvaluationDao.COL_RATING));
                    vals.put(SelfEvaluationDao.COL_IS_UPLOADED, 1);
                    // Server rows are written with is_uploaded 1, so they do not count as local
                    // changes; created and updated are not set here.
                    db.insertWithOnConflict(
                            SelfEvaluationDao.TABLE_NAME, null, vals, SQLiteDatabase.CONFLICT_REPLACE);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                return false;
            }
        }

        return true;
    }
}
