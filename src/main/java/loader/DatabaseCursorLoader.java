package loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import app.data.LiveDataObserver;

/**
 * Loads a raw query on the local database in the background, like CursorLoader does for a
 * content provider, and keeps the last cursor until a newer one replaces it.
 */
public class DatabaseCursorLoader extends LiveDataObserver<Cursor> {
    public final SQLiteOpenHelper db;
    public final String query;
    public final String[] args;
    public Cursor cursor;

    public DatabaseCursorLoader(Context context, SQLiteOpenHelper db, String query, String[] args) {
        super(context);
        this.db = db;
        this.query = query;
        this.args = args;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor c = db.getReadableDatabase().rawQuery(query, args);
        // Fills the window here, off the main thread.
        c.getCount();
        return c;
    }

    @Override
    public void deliverResult(Cursor c) {
        // After a reset nobody takes the cursor, so it is closed here.
        if (isReset()) {
            if (c != null) {
                c.close();
            }
            return;
        }
        // The new cursor is delivered before the old one is closed, so consumers switch over
        // first. The same cursor delivered twice is never closed.
        Cursor old = cursor;
        cursor = c;
        if (isStarted()) {
            super.deliverResult(c);
        }
        if (old != null && old != c && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    public void onCanceled(Cursor c) {
        // A cancelled load still hands back its cursor, and closing it here keeps it from staying
        // open.
        if (c != null && !c.isClosed()) {
            c.close();
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels a load in progress but keeps the cached cursor.
        cancelLoad();
    }
}
