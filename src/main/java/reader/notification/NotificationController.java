package reader.notification;

import android.os.Handler;

import app.bridge.PublicationManifest;

/**
 * Holds the publication and main-thread handler used by PeriodicRefreshTask; both must be set before the
 * task runs.
 */
public final class NotificationController  {

    public PublicationManifest publication;

    public Handler handler;
    public PeriodicRefreshTask refreshTask;

    public NotificationController(PublicationManifest publication) {
        this.publication = publication;
    }
}
