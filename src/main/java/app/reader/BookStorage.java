package app.reader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides access to storage.
 *
 * <p>
 * This wraps the normal Android access methods for a specific book.
 */
public final class BookStorage {
    public Context context;
    public String bookId;

    public BookStorage(Context context, String bookId) {
        this.context = context;
        this.bookId = bookId;
    }

    /**
     * The root can change with the auth-token check, so the directory is worked out again on every
     * call.
     */
    public final File getBookDir() {
        return new File(getStorageRoot(context), bookId);
    }

    /**
     * Recordings live under var_/recordings and not in the book directory, so they stay apart from
     * book contents.
     */
    public final File getRecordingsDir() {
        File varDir = new File(context.getExternalFilesDir(null), "var_");
        File recordingParent = new File(varDir, "recordings");
        return new File(recordingParent, bookId);
    }

    public final File getFile(String relativePath) {
        return new File(getBookDir(), relativePath);
    }

    public final AssetFileDescriptor openAssetDescriptor(String relativePath)
    throws FileNotFoundException {
        ContentResolver res = context.getContentResolver();
        Uri uri = Uri.parse(toUriString(relativePath));
        return res.openAssetFileDescriptor(uri, "r");
    }

    public final InputStream openStream(String relativePath) throws FileNotFoundException {
        File f = getFile(relativePath);
        return new FileInputStream(f);
    }

    public final String toUriString(String relativePath) {
        return getFile(relativePath).toURI().normalize().toString().replace("file:/", "file:///");
    }

    /**
     * Return the directory that contain {@code BookStorage} directories.
     *
     * @param context An Android context.
     */
    public static File getStorageRoot(Context context) {
        // A stale auth token switches all book storage to the app's private bear-devel directory.
        if(AppSupport.hasStaleAuthToken(context)) {
            return context.getDir("bear-devel", Context.MODE_PRIVATE);
        } else {
            return context.getExternalFilesDir(null);
        }
    }

    /**
     * Determine if the specified directory is a publication directory.
     *
     * @param context An Android context.
     * @param dir The directory to test.
     */
    public static boolean isBookDir(Context context, File dir) {
        if(!dir.isDirectory()) {
            return false;
        }
        File parent = dir.getParentFile();
        File root = getStorageRoot(context);
        boolean inRoot = false;
        if(parent != null && root != null) {
            try {
                // Comparing canonical paths means symlinks or relative forms of the root still
                // match.
                inRoot = parent.getCanonicalPath().equals(root.getCanonicalPath());
            } catch(IOException ex) {
                ex.printStackTrace();
            }
        }
        // To count as a book directory, it must sit directly under the storage root and hold a
        // manifest.xml file.
        return inRoot && new File(dir, "manifest.xml").isFile();
    }

    /**
     * Delete all contents of a directory.
     *
     * <p>All subdirectories are also deleted, unless they are publication directories.
     *
     * @param context An Android context.
     * @param dir The directory to delete.
     * @return True if all files in the directory could be deleted.
     */
    public static boolean deleteContents(Context context, File dir) {
        boolean error = false;
        // list() returns null for an unreadable directory, which throws here.
        for(String filename : dir.list()) {
            File target = new File(dir, filename);
            if(target.isDirectory()) {
                // Book directories are left in place but reported as an error, so the result is
                // false whenever one is found.
                if(isBookDir(context, target)) {
                    error = true;
                    continue;
                }
                if(!deleteContents(context, target)) {
                    error = true;
                }
            }
            // The directory itself is deleted once it is empty, whether or not all of its contents
            // could be removed.
            if(!target.delete()) {
                error = true;
            }
        }
        return !error;
    }
}
