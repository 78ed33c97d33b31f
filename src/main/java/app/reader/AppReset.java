/*
 * Wipes the app's local state in a fixed order: database, reader preferences, per-publication
 * preferences, manifest and WebView caches, then external files if storage is mounted.
 * Telemetry.flush runs last on every path.
 */
package app.reader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.webkit.WebView;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;

import app.bridge.PublicationManifest;
import app.sync.DatabaseHolder;
import app.telemetry.Telemetry;

import uk.nimbl.hackneyvs.R;

public final class AppReset {
    public static void resetAppData(Activity activity, boolean deleteBooks) {
        // The helper is closed and the holder cleared before deleteDatabase, so the file is not
        // left open and the closed helper is not handed out again.
        SQLiteOpenHelper dbHelper = DatabaseHolder.helper;
        if (dbHelper != null) {
            dbHelper.close();
            DatabaseHolder.helper = null;
        }
        activity.deleteDatabase("info.db");

        SharedPreferences prefs = activity.getSharedPreferences("reader", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        // commit writes synchronously, so the wipe is on disk before setAppVersion puts back the
        // one key that must survive a reset.
        editor.commit();

        ReaderPrefs.setAppVersion(activity, activity.getResources().getInteger(R.integer.app_version));

        // Clear every per-publication preferences file ("pub.*.xml")
        File dir = new File(activity.getApplicationInfo().dataDir, "shared_prefs");
        if (dir.isDirectory()) {
            for (String fileName : dir.list()) {
                if (fileName.startsWith("pub.") && fileName.endsWith(".xml")) {
                    // Strips the extension to get the preferences name, e.g. "pub.abc.xml" becomes
                    // "pub.abc". Clearing through the API also empties any copy already loaded in
                    // memory.
                    String prefsName = fileName.substring(0, fileName.length() - ".xml".length());
                    activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().clear().apply();
                }
            }
        }

        PublicationManifest.cache.clear();

        new WebView(activity).clearCache(true);

        String state = Environment.getExternalStorageState();
        // When storage is not mounted, only a message is shown and no files are deleted.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Snackbar.make(
                    activity.findViewById(android.R.id.content),
                    "Can't write to external storage",
                    Snackbar.LENGTH_LONG
            ).show();
        } else {
            File rootDir = activity.getExternalFilesDir(null);
            // With deleteBooks true, every child of the directory is removed. Otherwise
            // BookStorage.deleteContents decides what goes.
            if (!deleteBooks) {
                BookStorage.deleteContents(activity, rootDir);
            } else {
                AppUtils.deleteChildren(rootDir);
            }
        }

        Telemetry.flush(activity);
    }
}
