/*
 * Starts a publication sync on each run and reschedules itself on the owner's handler every five
 * minutes.
 */
package reader.notification;

import api.SyncHelper;

public final class PeriodicRefreshTask implements Runnable {
    public final NotificationController owner;

    public int cycleCount;

    public PeriodicRefreshTask(NotificationController owner) {
        this.owner = owner;

        cycleCount = 0;
    }

    @Override
    public void run() {
        // passes true once every twelve runs
        if(cycleCount == 0) {
            // Resetting to 11 gives eleven false runs before the next true one. With the 300000 ms
            // delay, the true sync comes once every 60 minutes.
            cycleCount = 11;
            SyncHelper.startPublicationSync(owner.publication, true);
        } else {
            --cycleCount;
            SyncHelper.startPublicationSync(owner.publication, false);
        }

        owner.handler.postDelayed(this, 5 * 60 * 1000);
    }
}
