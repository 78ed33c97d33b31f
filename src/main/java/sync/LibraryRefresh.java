package sync;

import api.PublicationSync;

import concurrency.ExecutorHolder;

/**
 * Starts the library refresh (list-publications) and carries its failure callback to
 * PublicationSync.PublicationSyncTask, which reconciles the library on success.
 */
public final class LibraryRefresh {

    public interface Callback {
        void onSyncFailed(String error);
    }

    /**
     * Only carries the callback into PublicationSyncTask; it adds no handling of its own.
     */
    public static final class SyncHandler implements PublicationSync.SyncListener {
        public Callback callback;

        public SyncHandler(Callback callback) {
            this.callback = callback;
        }
    }

    /**
     * Returns the task already started on the shared executor, so a caller can keep it to wait on
     * or cancel it.
     */
    public static PublicationSync.PublicationSyncTask start(Callback callback) {
        PublicationSync.PublicationSyncTask task =
                new PublicationSync.PublicationSyncTask(new SyncHandler(callback));
        task.executeOnExecutor(ExecutorHolder.getExecutor());
        return task;
    }
}
