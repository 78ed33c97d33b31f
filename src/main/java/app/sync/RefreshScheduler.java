/*
 * Holds the set of live-data observers and a main-looper Handler. When refreshTask is posted, it
 * reloads each started observer at once. Observers that are not started are flagged with
 * contentChanged so that they reload later.
 */
package app.sync;

import android.os.Handler;
import android.os.Looper;

import app.data.LiveDataObserver;

import java.util.HashSet;

public final class RefreshScheduler {

    public final HashSet<LiveDataObserver> observers = new HashSet<>();
    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable refreshTask = new Runnable() {
        @Override
        public final void run() {
            for (LiveDataObserver observer : observers) {
                if (observer.isStarted()) {
                    observer.forceLoad();
                } else {
                    // Inactive observers are marked so they refresh once they become active.
                    observer.contentChanged = true;
                }
            }
        }
    };
}
