package concurrency;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's shared background executor. Tasks that must not queue behind each other on
 * AsyncTask's serial executor (logins, syncs, downloads, cover fetches) run here.
 */
public final class ExecutorHolder {
    /** The pool itself, created with 4 threads on first use; CoverCache also creates it when null. */
    public static ExecutorService executor;

    /**
     * synchronized so that two threads arriving first cannot each create a pool.
     */
    public static synchronized Executor getExecutor() {
        if (executor == null) {
            // At most four tasks run at once; later tasks wait in the pool's queue until a thread
            // frees up.
            executor = Executors.newFixedThreadPool(4);
        }
        return executor;
    }
}
