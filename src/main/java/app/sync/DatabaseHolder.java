package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.bridge.PublicationManifest;

import java.util.Map;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * The app's one SQLite database, "info.db", with the schema of every table the stores use.
 * Column order matters where rows are read by position (publications: PublicationStore.COLUMNS;
 * the others: the column arrays of their stores and TableColumns).
 */
public final class DatabaseHolder extends SQLiteOpenHelper {

    /** Dropped (and closed) by AppReset before the database file is deleted. */
    public static DatabaseHolder helper;

    /**
     * Runs inside one transaction; an exception thrown from apply also rolls it back.
     */
    public interface DatabaseTransaction {
        /** @return true to commit the transaction, false to roll it back */
        boolean apply(SQLiteDatabase db);
    }

    /** Devel menu: wipes the publication's local reading data, as a server reset does. */
    public static final class CleanPublicationTask implements DatabaseTransaction {
        public final PublicationManifest publication;

        public CleanPublicationTask(PublicationManifest publication) {
            this.publication = publication;
        }

        @Override
        public boolean apply(SQLiteDatabase db) {
            // Same as a server reset: delegates to NoteResetTransaction with the publication's
            // code.
            return new NoteResetTransaction(publication.publicationCode).apply(db);
        }
    }

    public DatabaseHolder(Context context) {
        // Schema version 1. onUpgrade does nothing, so raising this number without adding code
        // there leaves existing tables as they are.
        super(context, "info.db", null, 1);
    }

    /**
     * Synchronized so concurrent first calls create only one helper. Once AppReset drops helper,
     * the next call opens a fresh one.
     */
    public static synchronized DatabaseHolder getInstance() {
        if (helper == null) {
            helper = new DatabaseHolder(BearApplication.instance);
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order must match PublicationStore.COLUMNS, since rows are read by position. code
        // is unique, so there is one row per publication. download_status 0 is the not-installed
        // state that PublicationPreparer moves to 4.
        db.execSQL("CREATE TABLE publications (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " code TEXT NOT NULL UNIQUE, title TEXT, subtitle TEXT, description TEXT,"
                + " version INTEGER DEFAULT 0, server_version INTEGER DEFAULT 0,"
                + " download_id INTEGER DEFAULT -1, download_status INTEGER DEFAULT 0,"
                + " progress_metric INTEGER DEFAULT -1, performance_metric INTEGER DEFAULT -1,"
                + " purchase_id TEXT, price TEXT, purchase_status INTEGER DEFAULT 10,"
                + " long_description TEXT, progress_sync_num INTEGER DEFAULT 0,"
                + " performance_sync_num INTEGER DEFAULT 0, self_evaluation_sync_num INTEGER DEFAULT 0,"
                + " sort_title TEXT, text_sync_num INTEGER DEFAULT 0,"
                + " has_converted_stored_text INTEGER DEFAULT 0, note_sync_num INTEGER DEFAULT 0,"
                + " status_message TEXT, completeness INTEGER DEFAULT 101, is_favourite INTEGER DEFAULT 0,"
                + " favourite_needs_sync_reason INTEGER DEFAULT 201, main_test_score INTEGER,"
                + " download_size INTEGER, installed_size INTEGER, server_last_active INTEGER,"
                + " local_last_active INTEGER, completed_timestamp INTEGER, tags TEXT,"
                + " local_cover_version INTEGER DEFAULT 0, cpd_points INTEGER, reset_count INTEGER DEFAULT 0)");
        // One data version per publication; prepareManifest writes 3 here.
        db.execSQL("CREATE TABLE publication_data_version (publication_code TEXT PRIMARY KEY,"
                + " data_version INTEGER)");
        // Unique per (publication_code, task_id), so a task's completion is stored once. created
        // defaults to Unix seconds.
        db.execSQL("CREATE TABLE progress (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT,"
                + " chapter_id TEXT, page_id TEXT, task_id TEXT, is_completed INTEGER DEFAULT 1,"
                + " is_uploaded INTEGER DEFAULT 0, created INTEGER DEFAULT (strftime('%s','now')),"
                + " UNIQUE (publication_code, task_id))");
        // One score row per quiz per publication.
        db.execSQL("CREATE TABLE performance (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT,"
                + " quiz_id TEXT, score INTEGER DEFAULT 0, max_score INTEGER DEFAULT 0,"
                + " unsynced_attempts INTEGER DEFAULT 0, updated INTEGER, score_needs_sync INTEGER DEFAULT 0,"
                + " UNIQUE (publication_code, quiz_id))");
        // One rating per statement per chapter per publication.
        db.execSQL("CREATE TABLE self_evaluation (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " publication_code TEXT, chapter_id TEXT, statement_number INTEGER, rating INTEGER,"
                + " is_uploaded INTEGER DEFAULT 0, created INTEGER DEFAULT (strftime('%s','now')),"
                + " updated INTEGER, UNIQUE (publication_code, chapter_id, statement_number))");
        // The unique (publication_code, key) is what lets registerManifest ignore a conflicting
        // insert and keep the existing value.
        db.execSQL("CREATE TABLE stored_texts (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT,"
                + " key TEXT, value TEXT, updated INTEGER, needs_sync INTEGER DEFAULT 0,"
                + " UNIQUE (publication_code, key))");
        // Column 5 of notes and of pagemarks is read into an unused local and written by nobody.
        db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT,"
                + " page_id TEXT, note TEXT, chapter INTEGER, updated INTEGER,"
                + " needs_sync INTEGER DEFAULT 0, server_id INTEGER UNIQUE)");
        // Column order must match TableColumns.PAGEMARK_COLUMNS.
        db.execSQL("CREATE TABLE pagemarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT,"
                + " page_id TEXT, mark INTEGER, chapter INTEGER)");
        // Column order must match TableColumns.TAG_LABEL_COLUMNS.
        db.execSQL("CREATE TABLE publication_tag_labels (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " tag_code TEXT, tag_label TEXT, tag_order INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one schema version exists.
    }

    /**
     * Runs the transaction on the writable database; it is committed only when it returns true.
     */
    public boolean executeTransaction(DatabaseTransaction transaction) {
        SQLiteDatabase db = getWritableDatabase();
        // endTransaction runs in finally, so a false result or an exception from apply rolls
        // everything back.
        db.beginTransaction();
        try {
            boolean ok = transaction.apply(db);
            if (ok) {
                db.setTransactionSuccessful();
            }
            return ok;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Brings the publication's stored data up to the current data version (3): scores kept in
     * the old per-chapter performance_v16 table move to the per-quiz performance table.
     */
    public static void prepareManifest(PublicationManifest manifest) {
        DatabaseHolder holder = getInstance();
        // The data version is written only when the migration committed. On false it stays as it
        // was.
        if (holder.executeTransaction(new PerformanceMigration(manifest))) {
            // Runs after the migration's transaction has ended, as a separate write.
            PublicationStore.updateDataVersion(holder.getWritableDatabase(), manifest.publicationCode, 3);
        }
    }

    /**
     * Publications that declare stored-texts keep them in the database: values the reader bridge
     * saved in the "reader" preferences under "<code>:<historic-polar-key>" are copied once into
     * stored_texts under their text key, and the publication is marked as converted (which turns
     * on text sync).
     */
    public static void registerManifest(final PublicationManifest manifest) {
        if (manifest.storedTexts == null) {
            return;
        }
        final String code = manifest.publicationCode;
        PublicationStore.Publication pub = PublicationStore.getByCode(code);
        // An unknown publication, or one already converted, is skipped, so the copy happens at
        // most once.
        if (pub == null || pub.hasConvertedStoredText) {
            return;
        }
        // All "reader" prefs are read once, before the transaction starts.
        final Map<String, ?> prefs = BearApplication.instance
                .getSharedPreferences("reader", Context.MODE_PRIVATE).getAll();
        getInstance().executeTransaction(new DatabaseTransaction() {
            @Override
            public boolean apply(SQLiteDatabase db) {
                for (PublicationManifest.StoredText text : manifest.storedTexts) {
                    Object value = text.historicPolarKey == null
                            ? null : prefs.get(code + ":" + text.historicPolarKey);
                    // Texts without a historic key, and non-string or empty values, are not
                    // copied.
                    if (!(value instanceof String) || ((String) value).isEmpty()) {
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    values.put("publication_code", code);
                    values.put("key", text.key);
                    values.put("value", (String) value);
                    // Unix time in seconds, stored as an int.
                    values.put("updated", (int) (System.currentTimeMillis() / 1000L));
                    // Only texts marked synced are flagged for upload.
                    values.put("needs_sync", text.synced ? 1 : 0);
                    // If a row for this publication and key already exists, it keeps its value.
                    db.insertWithOnConflict("stored_texts", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
                ContentValues converted = new ContentValues();
                converted.put("has_converted_stored_text", 1);
                // The flag is set even when nothing was copied, so the prefs are not scanned
                // again.
                db.update("publications", converted, "code = ?", new String[]{code});
                return true;
            }
        });
        // Listeners are notified after the transaction has committed.
        PublicationStore.getHelper().notifyChanged();
    }
}
