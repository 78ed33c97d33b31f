/*
 * Keeps a database cursor loader in the refresh scheduler's observers while it is started, and
 * takes it out when the loader is reset, closing its cursor.
 */
package app.reader;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import app.sync.RefreshScheduler;

import loader.DatabaseCursorLoader;

/**
 * A database cursor loader that registers itself with a RefreshScheduler
 * while it is started.
 */
public final class ObservableCursor extends DatabaseCursorLoader {
    public RefreshScheduler registry;

    public ObservableCursor(Context context, RefreshScheduler registry, SQLiteOpenHelper db,
                     String query, String args[]) {
        super(context, db, query, args);
        this.registry = registry;
    }

    @Override public final void onReset() {
        onStopLoading();
        if((cursor != null) && !cursor.isClosed()) {
            cursor.close();
        }
        // Clearing the field means the next onStartLoading finds no cursor and forces a fresh
        // load.
        cursor = null;
        registry.observers.remove(this);
    }

    @Override public final void onStartLoading() {
        if(cursor != null) {
            deliverResult(cursor);
        }
        // Reads and clears the changed flag in one step, folding it into processingChange, so a
        // pending change triggers exactly one reload.
        boolean contentsChanged = contentChanged;
        contentChanged = false;
        processingChange |= contentsChanged;
        if(contentsChanged || cursor == null) {
            forceLoad();
        }
        registry.observers.add(this);
    }
}
