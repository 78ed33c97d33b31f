/*
 * Exercises the reader activity on the demo publication through ReaderTestBase's open, tap, back
 * and wait helpers. It covers opening and reopening pages, error pages for missing or damaged
 * manifests, back navigation, links to blobs, the sidebar pinned on large screens, the toolbar and
 * the pin-guarded devel menu, the database export, text size, help, the footer, and chapter and
 * publication completion. The tests share the base's reader and controller fields. To reopen, a
 * test destroys the controller and calls open again. After a recreate it must fetch the new
 * activity and wait for it to load before using reader.
 */
package uk.co.dalnotra.reader.ui.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.dalnotra.reader.TestSupport.post;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.bridge.PolarBridge;
import app.reader.BookStorage;
import app.reader.ReaderPrefs;
import uk.co.dalnotra.reader.TestSupport;
import uk.co.dalnotra.reader.ui.help.HelpReaderActivity;
import uk.co.dalnotra.reader.ui.library.PublicationDetailsActivity;
import uk.nimbl.hackneyvs.R;

/** The reader's jobs (issue 8) on the stub's demo publication. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest extends ReaderTestBase {

    /** The details screen's Read button, as the user opens the publication. */
    private Intent readFromDetails() {
        // Clicks Read on the demo's details screen and returns the intent that click started, so
        // the reader opens with exactly what a user would send it.
        PublicationDetailsActivity details = Robolectric.buildActivity(PublicationDetailsActivity.class,
                new Intent(TestSupport.context(), PublicationDetailsActivity.class).putExtra("pubcode", "demo")).setup().get();
        details.findViewById(R.id.btn_read).performClick();
        return shadowOf(details).getNextStartedActivity();
    }

    @Test
    public void opensPagesThroughAndReopensOnTheLastPage() {
        open(readFromDetails());
        WebView first = pageView();
        File page = new BookStorage(reader, "demo").getFile("ch1/p1.html");
        assertTrue(page.isFile());
        assertEquals(page.toURI().toString().replace("file:/", "file:///"), shadowOf(first).getLastLoadedUrl());
        // The page's bridge is registered under the name polar and is bound to the page it was
        // loaded for.
        PolarBridge bridge = (PolarBridge) shadowOf(first).getJavascriptInterface("polar");
        assertEquals("ch1/p1.html", bridge.page.id);
        assertEquals("android", bridge.getPlatform());

        pages().pager.setCurrentItem(1); // the swipe
        frames();
        assertEquals("ch1/p2.html", reader.currentPage.id);
        // The newly shown page is told, through JavaScript, that it became visible.
        assertTrue(shadowOf(pageView()).getLastEvaluatedJavascript().contains("became-visible"));

        // A full teardown and a new open from the details screen check that the last page read is
        // restored.
        controller.pause().stop().destroy();
        open(readFromDetails());
        assertEquals("ch1/p2.html", reader.currentPage.id);
        assertEquals(1, pages().pager.getCurrentItem());
    }

    @Test
    public void aMissingOrBrokenPublicationShowsTheErrorPage() throws Exception {
        // No files exist for this code, so the reader falls back to its error page, with bracketed
        // labels in the header and the chapter list.
        open(readerIntent("nowhere", null));
        assertEquals("[error]", ((TextView) reader.findViewById(R.id.reader_sidebar_header_pub_main_title)).getText().toString());
        assertEquals("[error: missing manifest]", texts(row(reader.chapterListView, 0)).get(0));
        assertTrue(shadowOf(pageView()).getLastLoadedUrl().endsWith("/nowhere/error/error.html"));
        controller.pause().stop().destroy();

        File broken = new BookStorage(TestSupport.context(), "broken").getFile("manifest.xml");
        // Files.write does not create folders, so the publication's folder is made first.
        broken.getParentFile().mkdirs();
        // A start tag that is cut off is not well-formed XML.
        Files.write(broken.toPath(), "<module publication-code=\"broken\"".getBytes());
        open(readerIntent("broken", null));
        assertEquals("[error: ill-formed manifest]", texts(row(reader.chapterListView, 0)).get(0));
        controller.pause().stop().destroy();

        // Well-formed this time yet still rejected, so the reader tells an invalid manifest apart
        // from an ill-formed one.
        Files.write(broken.toPath(), "<module publication-code=\"broken\" version=\"1\" title=\"Broken\" revision-info=\"r1\"/>".getBytes());
        open(readerIntent("broken", null));
        assertEquals("[error: invalid manifest]", texts(row(reader.chapterListView, 0)).get(0));
    }

    @Test
    public void backClosesThePaneThenTheDrawerThenGoesToThePreviousPage() {
        open("ch1/p1.html");
        // Following the link lets a later back return to ch1/p1.html.
        followLink("bear:ch2/p1.html");
        assertEquals("ch2/p1.html", reader.currentPage.id);
        reader.drawerController.drawer.open();
        frames();
        tap(row(reader.chapterListView, 0).findViewById(R.id.reader_chapter_list_view_button));
        assertEquals(SidebarView.SidebarPane.SHOWING_CHAPTER_CONTENTS, reader.sidebarView.currentPane);

        // Each back undoes one layer in turn: the contents pane, then the drawer, then the
        // followed link; only after that does the reader finish.
        back();
        assertEquals(SidebarView.SidebarPane.SHOWING_CHAPTER_LIST, reader.sidebarView.currentPane);
        assertTrue(drawerOpen());
        back();
        assertFalse(drawerOpen());
        assertEquals("ch2/p1.html", reader.currentPage.id);
        back();
        assertEquals("ch1/p1.html", reader.currentPage.id);
        assertEquals(0, pages().pager.getCurrentItem());
        assertFalse(reader.isFinishing());
        back();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void inPageLinksOpenPagesAndBlobs() {
        open("ch1/p1.html");
        WebView opener = pageView();
        // A link id with no page path names a blob, which opens in its own activity with the blob
        // id and the publication code.
        followLink("bear:ch1-quiz");
        Intent blob = shadowOf(reader).getNextStartedActivity();
        assertEquals("uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity", blob.getComponent().getClassName());
        assertEquals("ch1-quiz", blob.getStringExtra("blob_id"));
        assertEquals("demo", blob.getStringExtra("fs_publication_code"));
        followLink("bear:ch1-karaoke"); // a second viewer waits until the first returns
        assertNull(shadowOf(reader).getNextStartedActivity());

        // The blob asks to follow a link to a page as it closes.
        shadowOf(reader).receiveResult(blob, 5, new Intent().putExtra("blob_page_link_id", "ch2/p2.html"));
        // frames lets the result's page change, and the closed-blob call on the first page, run.
        frames();
        assertTrue(shadowOf(opener).getLastEvaluatedJavascript().contains("closed-blob"));
        assertEquals("ch2/p2.html", reader.currentPage.id);
        // Now that the first blob has returned, the second link opens.
        followLink("bear:ch1-karaoke");
        assertEquals("ch1-karaoke", shadowOf(reader).getNextStartedActivity().getStringExtra("blob_id"));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void theSidebarIsPinnedOnLargeScreensAndItsPaneSurvivesRotation() {
        open("ch1/p1.html");
        // On large landscape the drawer is off, there is no app bar and the sidebar is always
        // shown.
        assertTrue(reader.drawerController.drawerDisabled);
        assertNull(reader.findViewById(R.id.reader_appbar));
        assertTrue(reader.sidebarView.isShown());
        tap(footer(R.id.reader_chapter_list_footer_notes_item));
        assertEquals(SidebarView.SidebarPane.SHOWING_GLOBAL_NOTES, reader.sidebarView.currentPane);

        // Changing the qualifiers and then recreating rebuilds the activity as on a rotated
        // device, so reader must be fetched again and loaded.
        RuntimeEnvironment.setQualifiers("large-port");
        reader = controller.recreate().get();
        waitLoaded();
        assertFalse(reader.drawerController.drawerDisabled);
        // The pane survives the rotation, and in portrait the drawer opens to show it.
        assertEquals(SidebarView.SidebarPane.SHOWING_GLOBAL_NOTES, reader.sidebarView.currentPane);
        assertTrue(drawerOpen());
        back();
        assertEquals(SidebarView.SidebarPane.SHOWING_CHAPTER_LIST, reader.sidebarView.currentPane);
        tap(footer(R.id.reader_chapter_list_footer_pagemarks_item));

        RuntimeEnvironment.setQualifiers("large-land");
        reader = controller.recreate().get();
        waitLoaded();
        assertTrue(reader.drawerController.drawerDisabled);
        // Back in landscape, the pagemarks pane chosen in portrait is restored and shown.
        assertEquals(SidebarView.SidebarPane.SHOWING_GLOBAL_PAGEMARKS, reader.sidebarView.currentPane);
        assertTrue(reader.findViewById(R.id.reader_global_pagemarks_view).isShown());
    }

    private static View navigationButton(Toolbar toolbar) {
        // Returns the first ImageButton child, which is the toolbar's navigation button; the
        // AssertionError stops the test if there is none.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    /** The devel popup's list, once the popup window is shown. */
    private static ListView popupList() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Window roots whose names start with PopupWindow belong to popups; null means no popup is
        // showing, which the wrong-pin check relies on.
        for (String name : windows.getViewRootNames()) {
            if (name.startsWith("PopupWindow")) return find(windows.getRootView(name), ListView.class);
        }
        return null;
    }

    /** Clicks the devel popup's item with this title (the list shows only some of its items). */
    private static void clickDevelItem(String title) {
        ListView devel = popupList();
        int item = 0;
        while (!((MenuItem) devel.getItemAtPosition(item)).getTitle().toString().equals(title)) item++;
        // A null view is passed because the item may have no row on screen.
        devel.performItemClick(null, item, devel.getItemIdAtPosition(item));
    }

    private void enterPin(String pin) {
        // A long press on the app bar asks for the pin.
        reader.findViewById(R.id.reader_appbar).performLongClick();
        AlertDialog dialog = (AlertDialog) dialog("pindialog").getDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(pin);
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void theToolbarTogglesTheDrawerClosesTheReaderAndOpensTheDevelMenuWithThePin() {
        open("ch1/p2.html");
        View home = navigationButton(reader.findViewById(R.id.reader_appbar));
        tap(home);
        assertTrue(drawerOpen());
        tap(home);
        assertFalse(drawerOpen());

        // A wrong pin opens no popup.
        enterPin("1234");
        assertNull(popupList());
        enterPin("6830");
        clickDevelItem("Show current page");
        Dialog message = dialog("messagedialog").getDialog();
        // For ch1/p2.html the page is 1, the same number as its pager item earlier, so pages count
        // from zero.
        assertTrue(texts(message.getWindow().getDecorView()).contains("chapter: ch1\nchunk: 0\npage: 1"));

        // The navigation button in the sidebar header closes the reader.
        tap(navigationButton(reader.findViewById(R.id.reader_sidebar_header_toolbar)));
        assertTrue(reader.isFinishing());
    }

    /** Android's Downloads collection as MediaStore reaches it: the rows that the app inserts and updates. */
    public static class Downloads extends ContentProvider {
        /**
         * Rows keyed by their content URI; each holds a copy of the inserted values, with later
         * updates merged in.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // Ids count up from the map's size. Worked example: the first insert on a collection
            // URI returns that URI with /1 appended. The values are copied into a new
            // ContentValues.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, new ContentValues(values));
            return row;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Merges the new values into the stored row, so a later IS_PENDING replaces the
            // inserted value.
            rows.get(uri).putAll(values);
            return 1;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens a real file in the cache folder named by the row's display name, so the bytes
            // written to it can be measured.
            return ParcelFileDescriptor.open(file(getContext(), rows.get(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        static File file(Context context, ContentValues row) {
            // Used by both openFile and the test, so both refer to the same file.
            return new File(context.getCacheDir(), row.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers any query with one row holding only the display name, whatever projection is
            // asked for.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Downloads.DISPLAY_NAME});
            c.addRow(new Object[] {rows.get(uri).getAsString(MediaStore.Downloads.DISPLAY_NAME)});
            return c;
        }
    }

    @Test
    public void copyDatabaseAsksForStorageAndNamesTheCopyInDownloads() throws Exception {
        // Registered under MediaStore's authority, so MediaStore URIs reach this provider.
        Downloads downloads = Robolectric.setupContentProvider(Downloads.class, MediaStore.AUTHORITY);
        open("ch1/p1.html");
        enterPin("6830");
        clickDevelItem("Copy database");
        // The system's dialog: a permission that the manifest declares is put to the user, who allows it.
        ShadowActivity.PermissionsRequest request = shadowOf(reader).getLastRequestedPermission();
        List<String> declared = List.of(reader.getPackageManager().getPackageInfo(reader.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Grants each requested permission only if the manifest declares it, and denies the
            // others.
            results[i] = declared.contains(request.requestedPermissions[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Delivers the answer straight to the activity, which then writes the copy.
        reader.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        TestSupport.waitUntil(() -> reader.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("Exported database to Downloads/bear.db",
                ((TextView) reader.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        ContentValues copy = downloads.rows.values().iterator().next();
        // IS_PENDING is cleared, so the copy is marked finished; equal lengths show the whole
        // database was written.
        assertFalse(copy.getAsBoolean(MediaStore.Downloads.IS_PENDING));
        assertEquals(reader.getDatabasePath("info.db").length(), Downloads.file(reader, copy).length());
    }

    @Test
    public void settingsChangeTheTextSizeOfThePages() {
        open("ch1/p1.html");
        // 100 is the text zoom before any offset is applied.
        assertEquals(100, pageView().getSettings().getTextZoom());
        tap(footer(R.id.reader_chapter_list_footer_settings_item));
        AlertDialog dialog = (AlertDialog) dialog("settings").getDialog();
        SeekBar size = find(dialog.getWindow().getDecorView(), SeekBar.class);
        int range = reader.getResources().getInteger(R.integer.pager_grade_semi_range);
        // The bar spans 2*range steps, with its middle at offset zero.
        assertEquals(2 * range, size.getMax());
        // Worked example: the maximum 2*range stores an offset of +range, and each step of offset
        // adds 10 to the zoom; if range were 3, the zoom would be 130.
        size.setProgress(size.getMax());
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        // Fetches the activity from the controller again and waits for the pages to reload at the
        // new size.
        reader = controller.get();
        waitLoaded();
        assertEquals(range, ReaderPrefs.getGradeOffset(reader));
        assertEquals(100 + 10 * range, pageView().getSettings().getTextZoom());
        // The reader stays on the same page.
        assertEquals("ch1/p1.html", reader.currentPage.id);
    }

    @Test
    public void helpShowsTheReaderPageOfTheAppAssets() throws Exception {
        open("ch1/p1.html");
        tap(footer(R.id.reader_chapter_list_footer_help_item));
        HelpReaderActivity help = Robolectric.buildActivity(HelpReaderActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        String url = shadowOf(help.webView).getLastLoadedUrl();
        // Help is loaded through the app-assets host URL, not a file URL.
        assertEquals("https://appassets.androidplatform.net/assets/help/reader_help.html", url);
        // The web client serves that URL from the app's assets, and its bytes must match the asset
        // file exactly.
        WebResourceResponse page = shadowOf(help.webView).getWebViewClient().shouldInterceptRequest(help.webView, url);
        try (InputStream asset = help.getAssets().open("help/reader_help.html")) {
            assertArrayEquals(asset.readAllBytes(), page.getData().readAllBytes());
        }
    }

    @Test
    public void theFooterOpensTheReaderMenuBlobsAndGoesBackToTheLibrary() {
        open("ch1/p1.html");
        // Row 2 comes after the two chapters, so it is the footer.
        View footer = row(reader.chapterListView, 2);
        List<String> items = texts(footer);
        // The publication's own menu item sits right before My library, and credits are not
        // listed.
        assertEquals(items.indexOf("About this demo") + 1, items.indexOf(reader.getString(R.string.reader_my_library)));
        assertFalse(items.contains(reader.getString(R.string.reader_credits)));
        // It opens the demo's blob ch1-menu.
        tap(findText(footer, "About this demo"));
        Intent blob = shadowOf(reader).getNextStartedActivity();
        assertEquals("ch1-menu", blob.getStringExtra("blob_id"));
        assertEquals("demo", blob.getStringExtra("fs_publication_code"));
        tap(footer.findViewById(R.id.reader_chapter_list_footer_my_library_item));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void theChapterListShowsCompletionAndOpensChaptersAndTheirContents() throws Exception {
        // Completion and a quiz score are put on the server before the reader opens.
        completeElsewhere("t-quiz");
        post("submit-tracking-data-2", "publication_code", "demo", "performance",
                "[{\"quiz_id\":\"q1\",\"attempts\":\"1\",\"score\":\"2\",\"max_score\":\"3\",\"timestamp\":1700000000}]");
        open("ch1/p1.html"); // its sync brings the progress and the quiz score
        // Progress reaches 50 once the sync brings the completed item.
        TestSupport.waitUntil(() -> reader.chapterContentsView.progressNumber.getText().toString().equals("50"));
        // The first text of each chapter row is its title.
        assertEquals(List.of("Reading", "Media"), List.of(texts(row(reader.chapterListView, 0)).get(0), texts(row(reader.chapterListView, 1)).get(0)));
        int incomplete = reader.getColor(R.color.chapter_completion_indicator_incomplete);
        View indicator = row(reader.chapterListView, 0).findViewById(R.id.reader_chapter_list_view_completion_indicator);
        // Chapter 0 is not complete, so its indicator has the incomplete colour; it is also
        // activated as the chapter being read.
        assertEquals(incomplete, ((ColorDrawable) indicator.getBackground()).getColor());
        assertTrue(row(reader.chapterListView, 0).isActivated());

        reader.drawerController.drawer.open();
        tap(row(reader.chapterListView, 0).findViewById(R.id.reader_chapter_list_view_button));
        ChapterContentsView contents = reader.chapterContentsView;
        assertTrue(contents.isShown());
        assertEquals("Reading", contents.chapterTitle.getText().toString());
        assertEquals("50", contents.progressNumber.getText().toString());
        assertEquals("67", contents.performanceNumber.getText().toString()); // q1 is the chapter's quiz
        // Worked example: a score of 2 out of 3 is 66.7 percent, shown as 67; the bar holds the
        // raw score, 2.
        assertEquals(2, contents.performanceBar.getProgress());
        tap(contents.findViewById(R.id.reader_chapter_contents_note_list_close_button));
        assertEquals(SidebarView.SidebarPane.SHOWING_CHAPTER_LIST, reader.sidebarView.currentPane);

        // Tapping a chapter row opens ch2/p1.html, closes the drawer and activates that row.
        tap(row(reader.chapterListView, 1));
        assertEquals("ch2/p1.html", reader.currentPage.id);
        assertFalse(drawerOpen());
        assertTrue(row(reader.chapterListView, 1).isActivated());
    }

    @Test
    public void finishingTheChapterBeingReadShowsItsCompletionOverThePages() throws Exception {
        open("ch1/p1.html");
        completeElsewhere("t-video", "t-write"); // the other chapter: not announced here
        comeBack();
        // Waits until chapter 1 shows 100, so the sync has run before checking that no overlay
        // appeared.
        TestSupport.waitUntil(() -> "100".equals(progressOf(1)));
        assertFalse(overlays.containsKey("chapter-complete"));

        completeElsewhere("t-quiz", "t-karaoke");
        comeBack();
        TestSupport.waitUntil(() -> overlays.containsKey("chapter-complete"));
        assertTrue(texts(overlays.get("chapter-complete")).contains("You have finished this chapter."));
        // The overlay goes away by itself; the wait ends once its fragment is gone.
        TestSupport.waitUntil(() -> reader.getSupportFragmentManager().findFragmentByTag("chapter-complete") == null);

        controller.pause().stop().destroy(); // a chapter complete at opening is not announced again
        open("ch1/p1.html");
        assertFalse(overlays.containsKey("chapter-complete"));
    }

    /** The progress figure of a chapter in its contents. */
    private String progressOf(int chapter) {
        // Binds the contents view to that chapter, which changes what the contents pane shows.
        reader.chapterContentsView.bindChapter(reader.publication.getChapters().get(chapter));
        return reader.chapterContentsView.progressNumber.getText().toString();
    }

    @Test
    public void completingThePublicationShowsItsCompletionUntilTheReaderMovesOn() throws Exception {
        open("ch1/p1.html");
        // Waits for the completion listener to be set, so the completion that follows reaches it.
        TestSupport.waitUntil(() -> reader.progressLoader.completionListener != null);
        completeElsewhere("t-quiz", "t-karaoke", "t-video", "t-write");
        comeBack();
        TestSupport.waitUntil(() -> reader.getSupportFragmentManager().findFragmentByTag("publication-complete") != null);
        View notice = reader.getSupportFragmentManager().findFragmentByTag("publication-complete").requireView();
        assertTrue(texts(notice).containsAll(List.of("Well done!", "You have finished the demo publication.")));
        followLink("bear:ch2/p1.html");
        assertNull(reader.getSupportFragmentManager().findFragmentByTag("publication-complete"));
    }
}
