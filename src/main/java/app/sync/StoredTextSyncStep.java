/*
 * Applies one stored-text sync round for a publication as a DatabaseHolder transaction. apply
 * clears needs_sync on each uploaded record, then inserts each server entry. When an insert is
 * ignored, it falls back to updating the existing row for the same key. text_sync_num is stored
 * only when no server entry was blocked and syncNum is not -1. A JSON error makes apply return
 * false.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoredTextSyncStep implements DatabaseHolder.DatabaseTransaction {

    public final List items;
    public final JSONArray texts;
    public final String publicationCode;
    public final int syncNum;

    public StoredTextSyncStep(
            List items, JSONArray texts, String publicationCode, int syncNum) {
        this.items = items;
        this.texts = texts;
        this.publicationCode = publicationCode;
        this.syncNum = syncNum;
    }

    @Override
    public final boolean apply(SQLiteDatabase db) {
        String where = String.format("%s = ?", StoredTextDao.COL_ID);
        boolean rejectAll = false;

        // Clear sync flag on any data that we have uploaded.
        if (this.items != null) {
            for (Object o : this.items) {
                StoredTextDao.StoredTextRecord item = (StoredTextDao.StoredTextRecord) o;
                String[] whereArgs = new String[]{String.valueOf(item.id)};
                ContentValues vals = new ContentValues();
                vals.put(StoredTextDao.COL_NEEDS_SYNC, 0);
                db.update(StoredTextDao.TABLE_TEXT, vals, where, whereArgs);
            }
        }

        // Add any new data from the server.
        String protectRecent = String.format(
                "%s = ? AND %s = ? AND %s = 0",
                StoredTextDao.COL_PUBLICATION_CODE, StoredTextDao.COL_KEY, StoredTextDao.COL_NEEDS_SYNC);
        if (this.texts != null) {
            try {
                for (int i = 0; i < this.texts.length(); ++i) {
                    JSONObject data = this.texts.getJSONObject(i);

                    ContentValues vals = new ContentValues();
                    vals.put(StoredTextDao.COL_PUBLICATION_CODE, this.publicationCode);
                    vals.put(StoredTextDao.COL_KEY, data.getString(StoredTextDao.COL_KEY));
                    if (data.isNull(StoredTextDao.COL_VALUE)) {
                        vals.putNull(StoredTextDao.COL_VALUE);
                    } else {
                        vals.put(StoredTextDao.COL_VALUE, data.getString(StoredTextDao.COL_VALUE));
                    }
                    // Server entries are stored with updated NULL and needs_sync 0, so they are
                    // not picked up as local changes.
                    vals.putNull(StoredTextDao.COL_UPDATED);
                    vals.put(StoredTextDao.COL_NEEDS_SYNC, 0);
                    long result = db.insertWithOnConflict(
                            StoredTextDao.TABLE_TEXT, null, vals, SQLiteDatabase.CONFLICT_IGNORE);
                    if (result == -1) {
                        // The row exists already: overwrite it unless the entry is marked old.
                        // Rows with unsynced local changes are left alone and block the sync number.
                        if (!data.optBoolean("old", false)) {
                            int numRows = db.update(StoredTextDao.TABLE_TEXT, vals, protectRecent, new String[]{
                                    this.publicationCode, data.getString(StoredTextDao.COL_KEY)
                            });
                            // Zero rows means the local row for this key has needs_sync 1. Its
                            // local value is kept, and the sync number is withheld.
                            if (0 == numRows) {
                                rejectAll = true;
                            }
                        }

                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                return false;
            }
        }

        // For example, with three entries of which one is blocked, text_sync_num keeps its
        // previous value.
        if (!rejectAll && syncNum != -1) {
            SQLiteStatement stmt = db.compileStatement(String.format(
                    "UPDATE %s SET %s = ? WHERE %s = ?",
                    "publications", "text_sync_num",
                    "code"));
            stmt.bindLong(1, syncNum);
            stmt.bindString(2, this.publicationCode);
            stmt.execute();
            stmt.close();
        }

        return true;
    }
}
