package app.telemetry;

import android.content.Context;

import app.reader.ReaderPrefs;

/**
 * Usage-tracking ("telemetry") bookkeeping of the signed-in user: the times of the last tracking
 * data syncs, which ReaderPrefs.recordSyncTime keeps in the "reader" prefs.
 */
public final class Telemetry {
    /**
     * Forgets the tracking state of the previous login, so the next tracking sync is a full one.
     */
    public static void reset(Context context) {
        // apply writes to disk in the background; call flush when the removal must reach disk
        // first.
        ReaderPrefs.getPrefs(context).edit()
                .remove("tracking-part-sync")
                .remove("tracking-full-sync")
                .apply();
    }

    /**
     * Upgrade step: tracking state recorded by older app versions is dropped.
     */
    public static void resetTelemetry(Context context) {
        reset(context);
    }

    /**
     * Writes pending tracking state (and any other queued "reader" prefs writes) to disk now.
     */
    public static void flush(Context context) {
        // Unlike apply, commit writes synchronously on the calling thread, so keep it off the main
        // thread where possible.
        ReaderPrefs.getPrefs(context).edit().commit();
    }
}
