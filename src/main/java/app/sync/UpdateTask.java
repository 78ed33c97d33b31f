/*
 * Applies ContentValues to the rows of one table matched by whereClause and whereArgs on an
 * AsyncTask background thread. It then calls the writer's notifyChanged so the RefreshScheduler
 * reloads its observers. doInBackground always returns null.
 */
package app.sync;

import android.content.ContentValues;
import android.os.AsyncTask;

public final class UpdateTask extends AsyncTask {

    public final DatabaseWriter writer;
    public final String table;
    public final ContentValues values;
    public final String whereClause;
    public final String[] whereArgs;

    public UpdateTask(
            DatabaseWriter writer, String table, ContentValues values, String whereClause,
            String[] whereArgs) {
        this.writer = writer;
        this.table = table;
        this.values = values;
        this.whereClause = whereClause;
        this.whereArgs = whereArgs;
    }

    @Override
    public final Object doInBackground(Object[] o) {
        DatabaseHolder.getInstance().getWritableDatabase().update(this.table, this.values, this.whereClause, this.whereArgs);
        this.writer.notifyChanged();
        return null;
    }
}
