package app.sync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import app.reader.ObservableCursor;

import loader.DatabaseCursorLoader;

import uk.co.dalnotra.reader.core.BearApplication;

public final class DatabaseWriter {

    public interface ResultCallback {}

    public RefreshScheduler scheduler = null;

    public DatabaseWriter() {
        this.scheduler = new RefreshScheduler();
    }

    /**
     * Executes {@link DatabaseHolder.DatabaseTransaction} object on the database.
     */
    public final boolean runTransaction(DatabaseHolder.DatabaseTransaction transaction) {
        // Listeners are notified only when the transaction reports true.
        boolean changed = DatabaseHolder.getInstance().executeTransaction(transaction);
        if (changed) {
            notifyChanged();
        }
        return changed;
    }

    @SuppressLint("StaticFieldLeak")
    public final void insertAsync(final String table, final ContentValues values) {
        new AsyncTask() {
            @Override
            public final Object doInBackground(Object[] params) {
                // Runs off the main thread. notifyChanged posts the refresh to the main looper.
                DatabaseHolder.getInstance().getWritableDatabase().insert(table, null, values);
                DatabaseWriter.this.notifyChanged();
                return null;
            }
        }.execute();
    }

    /**
     * Inserts a row, ignoring conflicts.
     */
    public final long insertOrIgnore(String tableName, ContentValues values) {
        return this.insertWithConflict(tableName, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Inserts a row with the given conflict algorithm.
     * @return Row id of the new row, or -1 if nothing was inserted
     */
    public final long insertWithConflict(String tableName, ContentValues values, int conflictAlgorithm) {
        SQLiteDatabase db = DatabaseHolder.getInstance().getWritableDatabase();
        long result;
        try {
            result = db.insertWithOnConflict(tableName, null, values, conflictAlgorithm);
        } catch (SQLException ex) {
            // The exception is logged. Callers see only -1, the same result as an ignored
            // conflict.
            Log.e("DatabaseWriter", "Error inserting " + values.toString(), ex);
            result = -1;
        }
        // When nothing is inserted, such as an ignored conflict, observers are not refreshed.
        if (result != -1) {
            this.notifyChanged();
        }
        return result;
    }

    /**
     * Creates a query on the local DB that follows database changes.
     * @param sql SQL query
     * @param args Arguments to the SQL query
     * @return Query object
     */
    public final DatabaseCursorLoader query(String sql, String[] args) {
        return new ObservableCursor(
                BearApplication.instance, this.scheduler, DatabaseHolder.getInstance(), sql, args);
    }

    /**
     * Call this when you update the database to trigger any affected LiveData objects.
     */
    public final void notifyChanged() {
        RefreshScheduler refreshScheduler = this.scheduler;
        // Posting keeps the refresh on the main thread whatever thread writes. Each call posts
        // another run.
        refreshScheduler.handler.post(refreshScheduler.refreshTask);
    }

    /**
     * Runs a raw query on the local DB.
     * @param sql SQL query
     * @param args Arguments to the SQL query
     * @return Result of the query
     */
    public final Cursor rawQuery(String sql, String[] args) {
        // The caller owns the returned cursor and must close it.
        return DatabaseHolder.getInstance().getWritableDatabase().rawQuery(sql, args);
    }
}
