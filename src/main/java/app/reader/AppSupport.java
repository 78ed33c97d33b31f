/*
 * Support routines shared by activities: a device id that is cached and persisted, login
 * navigation, the screen-on flag, database export and debug text. Database export runs in two
 * steps. requestStoragePermission exports at once if write access is already held. Otherwise it
 * asks for access, and onStoragePermissionResult later exports or reports the refusal.
 * exportDatabase copies info.db with copyStream, and every outcome ends in a snackbar via
 * showSnackbar.
 */
package app.reader;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.UUID;

import app.bridge.ReaderComponent;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.ui.login.LoginActivity;
import uk.nimbl.hackneyvs.R;

/**
 * Misc. support functions.
 */
public final class AppSupport {
    /**
     * Delegates to AppUtils.unwrapContext to reach a ReaderComponent from the given context.
     */
    public static ReaderComponent getComponent(Context context) {
        return AppUtils.unwrapContext(context, ReaderComponent.class);
    }

    public static String deviceId = null;
    /**
     * Synchronized so concurrent first calls build only one id. Lookup order is the in-memory
     * cache, then the "device_id" preferences file, then an id derived from ANDROID_ID, then a
     * random one. The derived id is a name-based UUID in upper case with prefix "A:". The random
     * id has prefix "R:". Both are persisted, so later launches return the same value.
     * resetAppData clears only "reader" and "pub.*" files, so the id survives it.
     */
    public static synchronized String getDeviceId(Context context) {
        if (deviceId == null) {
            SharedPreferences prefs = context.getSharedPreferences("device_id",
                    Context.MODE_PRIVATE);
            String id = prefs.getString("device_id", null);
            if (id != null) {
                deviceId = id;
                return deviceId;
            }

            try {
                ContentResolver r = context.getContentResolver();
                String androidId = Settings.Secure.getString(r, Settings.Secure.ANDROID_ID);
                // A null ANDROID_ID, or one equal to this fixed string, is not used and falls
                // through to a random id.
                if (androidId != null && !androidId.equals("9774d56d682e549c")) {
                    byte[] data = androidId.getBytes("utf-8");
                    UUID uuid = UUID.nameUUIDFromBytes(data);
                    deviceId = "A:" + uuid.toString().toUpperCase(Locale.ENGLISH);
                    prefs.edit().putString("device_id", deviceId).apply();
                    return deviceId;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Reached when no usable ANDROID_ID exists or encoding failed.
            deviceId = "R:" + UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
            prefs.edit().putString("device_id", deviceId).apply();
            return deviceId;
        }
        return deviceId;
    }

    public static boolean hasAuthToken(Context context) {
        return ReaderPrefs.getAuthToken(context) != null;
    }

    public static boolean hasStaleAuthToken(Context context) {
        return hasAuthToken(context) && ReaderPrefs.getAuthToken(context) == null;
    }

    /**
     * finish removes the calling activity, so Back from login does not return to it. The package
     * name is passed as an extra.
     */
    public static void openLogin(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("packageName", activity.getPackageName());
        activity.startActivity(intent);
        activity.finish();
    }

    public static void setKeepScreenOn(Activity activity, boolean enable) {
        Window window = activity.getWindow();
        if (enable) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static void requestStoragePermission(Activity activity) {
        final int REQUEST_WRITE_STORAGE = 2201;
        // Below API level M, storage permission is granted at install time, so export proceeds
        // directly. Otherwise the answer arrives later with request code 2201.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            exportDatabase(activity);
        } else {
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
        }
    }

    public static void exportDatabase(Activity activity) {
        String shortPath = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = activity.getContentResolver();

            // On API level Q and above, the copy goes through MediaStore Downloads. The row is
            // inserted with IS_PENDING set, which hides the entry until the bytes are written. The
            // flag is then cleared by the update.
            Uri root = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            ContentValues txValues = new ContentValues();
            txValues.put(MediaStore.Downloads.DISPLAY_NAME, "bear.db");
            txValues.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
            txValues.put(MediaStore.Downloads.IS_PENDING, true);
            Uri txUri = resolver.insert(root, txValues);
            // A null insert result leaves shortPath null, so the failure message is shown.
            if (txUri != null) {
                try {
                    File dbFile = activity.getDatabasePath("info.db");
                    InputStream is = new FileInputStream(dbFile);
                    OutputStream os = resolver.openOutputStream(txUri);
                    copyStream(is, os);

                    txValues.put(MediaStore.Downloads.IS_PENDING, false);
                    resolver.update(txUri, txValues, null, null);

                    // The display name is read back because MediaStore may rename the file, for
                    // example when "bear.db" already exists. The name falls back to "bear.db" if
                    // no cursor, row or column is found.
                    Cursor c = resolver.query(txUri, null, null, null, null);
                    int column = c != null ? c.getColumnIndex(MediaStore.Downloads.DISPLAY_NAME) : -1;
                    String name = "bear.db";
                    if (column != -1 && c.moveToNext())
                        name = c.getString(column);
                    if (c != null)
                        c.close();

                    // shortPath is set only after a successful copy. Any IOException leaves it
                    // null.
                    shortPath = "Downloads/" + name;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                File dbFile = activity.getDatabasePath("info.db");
                InputStream is = new FileInputStream(dbFile);
                // Before API level Q, the file is written directly to a public "bear-devel"
                // directory as info.db. Any existing file there is replaced.
                File targetDir = Environment.getExternalStoragePublicDirectory("bear-devel");
                targetDir.mkdirs();
                File targetFile = new File(targetDir, "info.db");
                copyStream(is, new FileOutputStream(targetFile));
                shortPath = targetFile.getPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String msg = "Failed to export database";
        if (shortPath != null)
            msg = "Exported database to " + shortPath;
        showSnackbar(activity, msg);
    }

    /**
     * Copies in 8 KB chunks until read returns -1. Both streams are closed here on success, so
     * callers must not reuse them.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        while ((len = is.read(buf)) != -1)
            os.write(buf, 0, len);
        is.close();
        os.flush();
        os.close();
    }

    public static void onStoragePermissionResult(Activity activity, int[] grantResults) {
        // Starts true only for a non-empty array, and any non-granted entry turns it false. For
        // example, [GRANTED, DENIED] gives false, and an empty array gives false.
        boolean granted = grantResults.length > 0;
        for (int rc : grantResults)
            granted &= rc == PackageManager.PERMISSION_GRANTED;
        if (granted)
            exportDatabase(activity);
        else
            showSnackbar(activity, "External storage permissions not granted");
    }

    public static void showSnackbar(Activity activity, String msg) {
        Snackbar.make(activity.findViewById(android.R.id.content), msg, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Builds newline-separated lines: the build label, the package name, versionName and
     * versionCode, the Mobapi endpoint and the storage root. If the package lookup fails, the two
     * version lines are omitted.
     */
    public static String buildDebugInfo(Activity activity) {
        StringBuilder sb = new StringBuilder();
        sb.append(activity.getString(R.string.build_info_text)).append("\n");
        sb.append(activity.getPackageName()).append("\n");
        String version = "";
        Context context = BearApplication.instance;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            version = "versionName: " + info.versionName + "\n";
            version += "versionCode: " + info.versionCode + "\n";
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        sb.append(version);
        sb.append("Mobapi endpoint: ").append(ReaderPrefs.getMobapiEndpoint(activity));
        sb.append("\nModules location: ").append(BookStorage.getStorageRoot(activity).toString());
        return sb.append("\n").toString();
    }
}
