/*
 * Sets up the process-wide application object and, on start, compares the stored app version with
 * the one in resources. A stored version that is higher is simply overwritten. A lower one runs
 * the ordered migration steps and then stores the current version, so each step runs once per
 * upgrade. It also registers the error notification channel that the extraction service posts to.
 */
package uk.co.dalnotra.reader.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import downloads.PublicationDownloadManager;

import base.BaseApplication;

import app.reader.AppSupport;
import app.reader.CoverCache;
import app.reader.ReaderPrefs;

import app.sync.PublicationStore;

import app.telemetry.Telemetry;

import uk.nimbl.hackneyvs.R;

public class BearApplication extends BaseApplication {
    /**
     * Set in onCreate, so it stays null until the application has been created.
     */
    public static BearApplication instance;

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        // A missing key reads as 0, so a fresh install runs every migration step below.
        int version = getSharedPreferences("reader", Context.MODE_PRIVATE).getInt("app-version", 0);
        int currentVersion = getResources().getInteger(R.integer.app_version);
        // A stored version above the current one only overwrites the stored value; no migration
        // runs backwards.
        if (version > currentVersion) {
            ReaderPrefs.setAppVersion(this, currentVersion);
        }
        // step-by-step migration of data stored by older app versions
        if (version < currentVersion) {
            if (version < 32) {
                if (AppSupport.hasAuthToken(this)) {
                    Telemetry.resetTelemetry(this);
                }
                // Each step raises the local version so the following thresholds are checked
                // against it; stored 40, for example, skips this step but still runs the cover
                // migration and the one below.
                version = 32;
            }
            if (version < 62) {
                CoverCache.migrateCovers(this);
                version = 62;
            }
            // Without an auth token this step is skipped, and the version written below still
            // marks it done.
            if (version < 69 && AppSupport.hasAuthToken(this)) {
                for (PublicationStore.Publication publication : PublicationStore.getAllPublications().values()) {
                    // Queues a fresh download for each publication in status 3 or 5.
                    if (publication.downloadStatus == 3 || publication.downloadStatus == 5) {
                        PublicationDownloadManager.requestDownload(publication.code, true);
                    }
                }
            }
            ReaderPrefs.setAppVersion(this, currentVersion);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating an existing channel is harmless, so this runs on every start.
            NotificationChannel channel = new NotificationChannel("ERROR_MESSAGE_CHANNEL_ID", "Error", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Error message");
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
