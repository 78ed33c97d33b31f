/*
 * Runnable that holds a maximum and a progress value and applies both to a progress bar on
 * whichever thread runs it.
 */
package app.library.tabs;

import android.widget.ProgressBar;

public final class ProgressUpdater implements Runnable {
    public final ProgressBar progressBar;
    public final int max;
    public final int progress;

    public ProgressUpdater(final ProgressBar progressBar, final int max, final int progress) {
        this.progressBar = progressBar;
        this.max = max;
        this.progress = progress;
    }

    @Override
    public final void run() {
        // The maximum is set first so the new progress is not clamped against the previous
        // maximum.
        this.progressBar.setMax(this.max);
        this.progressBar.setProgress(this.progress);
    }
}
