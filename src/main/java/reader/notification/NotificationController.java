package reader.notification;

import android.os.Handler;

import app.bridge.PublicationManifest;

/**
 * Holds the state and main-thread handler used by PeriodicRefreshTask; both must be set before the
 * task runs.
 */
public final class NotificationController  {

    public PublicationManifest readerState;

    public Handler handler;
    public PeriodicRefreshTask refreshTask;

    public NotificationController(PublicationManifest readerState) {
        this.readerState = readerState;
    }
}
