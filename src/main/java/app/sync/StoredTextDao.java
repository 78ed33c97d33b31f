/*
 * Provides static helpers for the stored_texts table, a key/value store kept per publication. save
 * writes one entry with REPLACE through a shared, lazily created DatabaseWriter and then updates
 * the publication's last-active time. query reads the matching rows into StoredTextRecord objects,
 * and deleteForPublication removes a publication's rows. query reads columns by index, so it
 * depends on selectQuery emitting COLUMNS in the order declared here.
 */
package app.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public final class StoredTextDao {

    static final String TABLE_TEXT = "stored_texts";

    /**
     * Using the COL_ constants declared below works because they are compile-time constants, so
     * this array never holds nulls.
     */
    public static final String[] COLUMNS = new String[]{
        StoredTextDao.COL_ID,
        StoredTextDao.COL_PUBLICATION_CODE,
        StoredTextDao.COL_KEY,
        StoredTextDao.COL_VALUE,
        StoredTextDao.COL_UPDATED,
        StoredTextDao.COL_NEEDS_SYNC
    };

    static final String COL_ID = "_id";
    static final String COL_PUBLICATION_CODE = "publication_code";
    static final String COL_KEY = "key";
    static final String COL_VALUE = "value";
    static final String COL_UPDATED = "updated";
    static final String COL_NEEDS_SYNC = "needs_sync";


    public static final class StoredTextRecord {
        public long id;
        public String key;
        public String value;
        public Integer updated;

        public StoredTextRecord(long id, String key, String value, Integer updated) {
            this.id = id;
            this.key = key;
            this.value = value;
            this.updated = updated;
        }
    }

    public static DatabaseWriter writer = null;

    public static void save(
            String publicationCode, String key, String value, boolean needsSync) {
        ContentValues insertVals = new ContentValues();
        insertVals.put(StoredTextDao.COL_PUBLICATION_CODE, publicationCode);
        insertVals.put(StoredTextDao.COL_KEY, key);
        // An empty string is stored as SQL NULL, so saving "" and saving null both read back as a
        // null value.
        insertVals.put(StoredTextDao.COL_VALUE, "".equals(value) ? null : value);
        insertVals.put(StoredTextDao.COL_NEEDS_SYNC, needsSync ? 1 : 0);
        // The time is stored in whole seconds since the epoch and narrowed to int.
        long updated = System.currentTimeMillis() / 1000;
        insertVals.put(StoredTextDao.COL_UPDATED, (int) updated);
        getWriter().insertWithConflict(
                StoredTextDao.TABLE_TEXT, insertVals, SQLiteDatabase.CONFLICT_REPLACE);
        // This runs whatever insertWithConflict returned, including -1 after an error.
        PublicationStore.updateLocalLastActive(publicationCode);
    }

    public static void deleteForPublication(SQLiteDatabase db, String publicationCode) {
        String where = String.format("%s = ?", StoredTextDao.COL_PUBLICATION_CODE);
        String[] whereArgs = new String[]{publicationCode};
        db.delete(StoredTextDao.TABLE_TEXT, where, whereArgs);
    }

    /**
     * The where text is concatenated into the SQL, and whereArgs fill its ? placeholders, so where
     * must not be empty. For example, "publication_code = ? AND needs_sync = 1" gives "SELECT
     * _id,...,needs_sync FROM stored_texts WHERE publication_code = ? AND needs_sync = 1;".
     */
    public static List<StoredTextRecord> query(String where, String[] whereArgs) {
        String query = StoredTextDao.selectQuery();
        query += " WHERE " + where + ";";

        List<StoredTextRecord> result = new ArrayList<>();
        Cursor c = getWriter().rawQuery(query, whereArgs);

        while (c.moveToNext()) {
            long id = c.getLong(0);
            // The publication code column is read but not used.
            c.getString(1);
            String key = c.getString(2);
            String value = c.getString(3);
            Integer updated = null;
            // A NULL updated column stays null in the record rather than becoming 0.
            if (!c.isNull(4)) {
                updated = c.getInt(4);
            }
            // The needs_sync column is read but not used.
            c.getInt(5);
            result.add(new StoredTextRecord(id, key, value, updated));
        }
        c.close();

        return result;
    }

    public static String selectQuery() {
        StringBuilder buf = new StringBuilder();
        for (String column : StoredTextDao.COLUMNS) {
            buf.append(column).append(",");
        }
        buf = new StringBuilder(buf.toString().replaceAll(",$", ""));
        return String.format("SELECT %s FROM %s",
                buf.toString(), StoredTextDao.TABLE_TEXT);
    }

    public static DatabaseWriter getWriter() {
        if (null == StoredTextDao.writer) {
            StoredTextDao.writer = new DatabaseWriter();
        }
        return StoredTextDao.writer;
    }
}
