/*
 * Tests how BearApplication.onCreate treats the version number kept under app-version. Before each
 * test, storeOldData sets up an older install's leftovers: a token, two tracking sync timestamps
 * and a cover image in the external files folder; startWithStoredVersion then stores a version and
 * runs onCreate again, as a new process would. An older stored version must clear the tracking
 * keys, move the cover into CoverCache's folder and store the current version; a newer one only
 * has the version lowered.
 */
package uk.co.dalnotra.reader.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.reader.CoverCache;
import app.reader.ReaderPrefs;
import app.sync.DatabaseHolder;
import uk.co.dalnotra.reader.TestSupport;
import uk.nimbl.hackneyvs.R;

/** The app's start after an upgrade (or a downgrade) of a signed-in install. */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeTest {
    private final Context context = TestSupport.context();
    private final SharedPreferences prefs = ReaderPrefs.getPrefs(context);
    private final int current = context.getResources().getInteger(R.integer.app_version);
    private File oldCover;

    @Before
    public void storeOldData() throws Exception {
        // Robolectric keeps static fields between tests, so both are cleared for onCreate to set
        // them up for this test's app.
        DatabaseHolder.helper = null;
        CoverCache.coverDir = null;
        prefs.edit().putString("auth-token", "t0").putLong("tracking-part-sync", 5).putLong("tracking-full-sync", 5).commit();
        oldCover = new File(context.getExternalFilesDir(null), "demo.png");
        // One byte is enough: only the file's presence and its new place are checked.
        Files.write(oldCover.toPath(), new byte[1]);
    }

    /** The process starts again with this version stored by the app that ran before. */
    private void startWithStoredVersion(int version) {
        prefs.edit().putInt("app-version", version).commit();
        ((BearApplication) context).onCreate();
    }

    @Test
    public void upgradeRunsTheMigrationSteps() {
        startWithStoredVersion(31);
        assertFalse(prefs.contains("tracking-part-sync"));
        assertFalse(prefs.contains("tracking-full-sync"));
        assertFalse(oldCover.exists());
        assertTrue(new File(CoverCache.getCoverDir(), "demo.png").isFile());
        assertEquals(current, prefs.getInt("app-version", 0));
    }

    @Test
    public void downgradeOnlyLowersTheStoredVersion() {
        startWithStoredVersion(current + 5);
        assertEquals(current, prefs.getInt("app-version", 0));
        assertTrue(prefs.contains("tracking-part-sync"));
        assertTrue(oldCover.exists());
    }
}
