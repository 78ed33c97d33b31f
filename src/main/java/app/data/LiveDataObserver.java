package app.data;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * A loader that RefreshScheduler reloads when the database changes: while started it reloads at
 * once, otherwise it is marked so the next start reloads.
 */
public abstract class LiveDataObserver<D> extends AsyncTaskLoader<D> {

    /** A change arrived while the loader was not started. */
    public boolean contentChanged;
    /** A change was taken for the load now running. */
    public boolean processingChange;

    /**
     * Nothing here reads or sets the two flags; both start false.
     */
    public LiveDataObserver(Context context) {
        super(context);
    }
}
