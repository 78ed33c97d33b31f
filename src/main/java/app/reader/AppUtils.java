package app.reader;

import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import uk.co.dalnotra.reader.core.ExtractPublicationService.ZipProgressReporter;

/**
 * Provides general-purpose utility functions.
 */
public final class AppUtils {

    /** Returns human-readable device info.
     *
     * @return device information as a {@code String}.
     */
    public static String getDeviceInfo() {
        StringBuilder sb = new StringBuilder("android: ");
        sb.append(android.os.Build.VERSION.RELEASE);
        sb.append("; model: ");
        sb.append(android.os.Build.MODEL);
        sb.append("; brand: ");
        sb.append(android.os.Build.BRAND);
        sb.append("; product: ");
        sb.append(android.os.Build.PRODUCT);
        sb.append("; cpu_abi: ");
        sb.append(android.os.Build.CPU_ABI);
        return sb.toString();
    }

    /**
     * Delete a directory and its contents.
     * @param root the directory to delete.
     * @return true if the directory was entirely deleted.
     */
    public static boolean deleteTree(File root) {
        if(root.isDirectory()) {
            // Stops at the first failure, so a partly deleted tree can be left behind.
            for(String s : root.list()) {
                File f = new File(root, s);
                if(!deleteTree(f)) {
                    return false;
                }
            }
        }
        return root.delete();
    }

    public interface ExtractCallback {
    }

    /**
     * Unzip a file.
     *
     * @param zipFileDescriptor A file descriptor for the zip file.
     * @param targetDirectory The target directory.
     * @param callback A callback interface to receive progress notifications.
     */
    public static void unzip(FileDescriptor zipFileDescriptor, File targetDirectory,
    ExtractCallback callback) throws IOException {
        // The canonical target path is used as the prefix for the check on each entry.
        final String targetPath = targetDirectory.getCanonicalPath();
        boolean isEmpty = true;

        try {
            // Open the zip file for read.
            try(FileInputStream fis = new FileInputStream(zipFileDescriptor)) {
                try(ZipInputStream zis =
                new ZipInputStream(new BufferedInputStream(fis))) {
                    ZipEntry ze;
                    while((ze = zis.getNextEntry()) != null) {
                        isEmpty = false;
                        String name = ze.getName();
                        // Ensure that the file entry is in the target directory.
                        File outputFile = new File(targetPath, name);
                        // Adding the separator stops a sibling such as target2 from matching the
                        // prefix of target, and the check rejects entries that resolve outside the
                        // target through "..".
                        if(!outputFile.getCanonicalPath().startsWith(targetPath
                        + File.separator)) {
                            throw new ZipException("Entry is outside of the target dir: "
                            + ze.getName());
                        }
                        if(ze.isDirectory()) {
                            outputFile.mkdirs();
                        } else {
                            // Stream the data.
                            if(!outputFile.getParentFile().exists()) {
                                outputFile.getParentFile().mkdirs();
                            }
                            byte[] buffer = new byte[4096];
                            FileOutputStream fos =
                            new FileOutputStream(outputFile);
                            BufferedOutputStream bos =
                            new BufferedOutputStream(fos, buffer.length);
                            try {
                                int bytesRead;
                                while((bytesRead =
                                zis.read(buffer, 0,
                                buffer.length)) != -1) {
                                    bos.write(buffer, 0, bytesRead);
                                }
                                bos.flush();
                            } finally {
                                bos.close();
                            }
                        }
                        // The callback must be a ZipProgressReporter, or this cast throws
                        // ClassCastException after the first entry.
                        ((ZipProgressReporter) callback).onZipEntry(ze);
                    }
                    // A stream with no entries is treated as an error, because ZipInputStream just
                    // returns null on input that is not a zip.
                    if(isEmpty) {
                        throw new ZipException(
                            "zip file has no members (probably means ill-formed)");
                    }
                }
            }
        } catch(ZipException ze) {
            ze.toString();
            throw ze;
        } catch(IOException ioe) {
            ioe.toString();
            throw ioe;
        }
    }

    /**
     * Gets a human-readable error message from a download error code.
     *
     * @param errorCode the error code returned from a download operation.
     * @return A human-readable error message.
     */
    public static String getHttpErrorMessage(int errorCode) {
        StringBuilder sb = new StringBuilder();
        // Codes of 1000 and up are download-layer errors; all other codes are checked against a
        // list of known HTTP statuses.
        switch(errorCode) {
            case DownloadManager.ERROR_UNKNOWN:
                sb.append(
                "ERROR_UNKNOWN (1000) : an unhandled exception occurred.");
                break;
            case DownloadManager.ERROR_FILE_ERROR:
                sb.append(
                "ERROR_FILE_ERROR (1001) : an unknown file handling error occurred.");
                break;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                sb.append(
                "ERROR_UNHANDLED_HTTP_CODE (1002) : an out-of-range HTTP code was received.");
                break;
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                sb.append(
                "ERROR_HTTP_DATA_ERROR (1004) : an error occurred receiving or"
                + " processing data occurred at the HTTP level.");
                break;
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                sb.append(
                "ERROR_TOO_MANY_REDIRECTS (1005) : an error occurred"
                + " due to too many redirects.");
                break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                sb.append(
                "ERROR_INSUFFICIENT_SPACE (1006) : an error occurred"
                + " due to insufficient device space.");
                break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                sb.append(
                "ERROR_DEVICE_NOT_FOUND (1007) : an error occurred because the device was not found.");
                break;
            case DownloadManager.ERROR_CANNOT_RESUME:
                sb.append(
                "ERROR_CANNOT_RESUME (1008) : a transient error occurred"
                + " prevent resumption of the download.");
                break;
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                sb.append(
                "ERROR_FILE_ALREADY_EXISTS (1009) : the target file already exists.");
                break;
            default:
                if(errorCode == 100 || errorCode == 101 || errorCode == 307
                || (errorCode >= 200 && errorCode <= 206)
                || (errorCode >= 300 && errorCode <= 305)
                || (errorCode >= 400 && errorCode <= 417)
                || (errorCode >= 500 && errorCode <= 505)) {
                    sb.append("Server reported HTTP status code ");
                    sb.append(errorCode);
                } else {
                    sb.append("Unrecognised error code ");
                    sb.append(errorCode);
                }
                break;
        }
        return sb.toString();
    }

    /**
     * Deletes all contents of a directory.
     *
     * @param root The directory to delete.
     * @return true if successful.
     */
    public static boolean deleteChildren(File root) {
        // Stops at the first failure; root itself is not deleted.
        for(String s : root.list()) {
            File f = new File(root, s);
            if(f.isDirectory()) {
                if(!deleteChildren(f)) {
                    return false;
                }
            }
            if(!f.delete()) {
                return false;
            }
        }
        return true;
    }

    /** Returns the height of the App Bar for the given context.
    * @param context the context whose App Bar's height is required.
    * @return the height in pixels.
    */
    public static int getActionBarHeight(Context context) {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        return context.getResources().getDimensionPixelSize(
            tv.resourceId);
    }

    /** Returns the size of the Display available to the app.
    * @param view a View in the app.
    * @return A Point holding size information.
    */
    public static Point getDisplaySize(View view) {
        Point pt;
        // API 30 and later measure the window minus cutout, status and navigation insets, ignoring
        // visibility; older versions subtract only the top of the visible frame.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Context windowContext;
            // From API 31 a window context is used; API 30 falls back to a display context.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                windowContext = view.getContext().createWindowContext(
                                    view.getDisplay(),
                                    WindowManager.LayoutParams.TYPE_APPLICATION,
                                    null);
            } else {
                windowContext = view.getContext().createDisplayContext(view.getDisplay());
            }
            WindowManager wm = (WindowManager)windowContext.getSystemService(
                                   Context.WINDOW_SERVICE);
            WindowMetrics wmx = wm.getCurrentWindowMetrics();
            WindowInsets insets = wmx.getWindowInsets();
            Insets insIgnoring = insets.getInsetsIgnoringVisibility(
                WindowInsets.Type.displayCutout() | WindowInsets.Type.statusBars()
                | WindowInsets.Type.navigationBars());
            Rect screen = wmx.getBounds();
            pt = new Point(
                screen.width() - insIgnoring.left - insIgnoring.right,
                screen.height() - insIgnoring.top - insIgnoring.bottom
            );
        } else {
            Resources res = view.getResources();
            DisplayMetrics metrics = res.getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            Rect rect = new Rect();
            view.getWindowVisibleDisplayFrame(rect);
            int top = rect.top;
            // For example, a 1920-pixel height with a frame top of 63 gives 1857.
            screenHeight -= top;
            pt = new Point(screenWidth, screenHeight);
        }

        return pt;
    }

    /**
     * Calculate the size of a directory.
     *
     * @param dir The directory to be measured.
     * @return The size of the directory in bytes.
     */
    public static long getDirectorySize(File dir) {
        File[] files = dir.listFiles();
        // A path that is not a directory or cannot be read counts as 0 bytes.
        if(files == null) {
            return 0;
        }
        long r = 0;
        for(File f : files) {
            if(f.isDirectory()) {
                r += getDirectorySize(f);
            } else {
                r += f.length();
            }
        }
        return r;
    }

    /**
     * Gets the contents of a stream as a String, using the UTF-8 character set.
     *
     * @param stream The stream whose contents are to be returned.
     * @return The contents of the stream, as a String.
     * @throws IOException if there is a problem reading the stream.
     */
    public static String readStream(InputStream stream) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br;
        String line;
        // Every line, including the last one, ends with the platform separator, so the original
        // line endings are not kept.
        String lineSep = System.getProperty("line.separator");
        try {
            br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        } catch(UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return "";
        }
        while((line = br.readLine()) != null) {
            sb.append(line);
            sb.append(lineSep);
        }
        return sb.toString();
    }

    /** Obtain a contained Context by type.
     * @param wrapped a possibly-wrapped Context.
     * @param klass the desired type.
     * @return The context if it or a directly or indirectly contained context is of the desired type.
     */
    public static <T> T unwrapContext(Context wrapped, Class<T> klass)  {
        // Walks down the ContextWrapper chain until a context of type klass is found, and throws
        // if the chain ends without one.
        try {
            return klass.cast(wrapped);
        } catch(ClassCastException ex) {
            if(wrapped instanceof ContextWrapper) {
                Context base = ((ContextWrapper)wrapped).getBaseContext();

                return unwrapContext(base, klass);
            }
            throw new RuntimeException(
                "unwrapContext called without a suitable context: (context was "
                + wrapped + " )");
        }
    }
}
