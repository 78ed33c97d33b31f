/*
 * Deletes the rows of one table that match whereClause and whereArgs on an AsyncTask background
 * thread. It then calls the writer's notifyChanged so that registered observers reload.
 * doInBackground always returns null.
 */
package app.sync;

import android.os.AsyncTask;

public final class DeleteTask extends AsyncTask {

    public final DatabaseWriter writer;
    public final String table;
    public final String whereClause;
    public final String[] whereArgs;

    public DeleteTask(DatabaseWriter writer, String table, String whereClause, String[] whereArgs) {
        this.writer = writer;
        this.table = table;
        this.whereClause = whereClause;
        this.whereArgs = whereArgs;
    }

    @Override
    public final Object doInBackground(Object[] objects) {
        DatabaseHolder.getInstance().getWritableDatabase().delete(this.table, this.whereClause, this.whereArgs);
        this.writer.notifyChanged();
        return null;
    }
}
