/*
 * Drives the library home screen under Robolectric against the stub server that LibraryTestBase
 * starts before each test and stops after it. Each test signs in an account, starts
 * LibraryActivity and reads the pager's tabs, with position 0 for My courses, 1 for Available and
 * 2 for Completed, through the base's tab, rows and row helpers, which poll until a tab's adapter
 * holds the expected count and then lay the list out. Progress from another device is posted
 * straight to the server, and endProcess destroys the activity and clears the static caches so
 * that a new start sees only stored data. Where a test must look at the screen before a refresh
 * lands, holdBackgroundWork parks the single background thread until its latch is counted down, so
 * the test must count it down before it waits for the refresh's rows.
 */
package uk.co.dalnotra.reader.ui.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.dalnotra.reader.TestSupport.post;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import api.PublicationSync;
import app.library.tabs.AvailableTabFragment;
import app.library.tabs.CompletedTabFragment;
import app.library.tabs.MyCoursesFragment;
import app.reader.BookStorage;
import app.reader.CoverCache;
import app.reader.ReaderPrefs;
import app.sync.PublicationStore;
import sync.LibraryEntries;
import uk.co.dalnotra.reader.TestSupport;
import uk.co.dalnotra.reader.ui.help.HelpReaderActivity;
import uk.co.dalnotra.reader.ui.kodiak.AuthenticatedKodiakActivity;
import uk.co.dalnotra.reader.ui.kodiak.KodiakPages;
import uk.nimbl.hackneyvs.R;

/** The library home: tabs filled by the refresh, their rows, covers, the code form, badges, the welcome video, the menu. */
public class LibraryJobsTest extends LibraryTestBase {

    /** The account's other device has completed demo (quiz 3 of 4) and marked both publications favourites. */
    private void progressOnAnotherDevice() throws Exception {
        // Four completed tasks and a quiz score of 3 out of 4 for demo, with the favourite flag,
        // which the Completed tab later shows as 100% progress and a 75% score.
        post("submit-tracking-data-2", "publication_code", "demo", "favourite_sync", "changed", "is_favourite", "true",
                "progress", "[{\"task_id\":\"t-quiz\",\"is_completed\":true},{\"task_id\":\"t-karaoke\",\"is_completed\":true},"
                        + "{\"task_id\":\"t-video\",\"is_completed\":true},{\"task_id\":\"t-write\",\"is_completed\":true}]",
                "performance", "[{\"quiz_id\":\"q1\",\"score\":3,\"max_score\":4}]");
        // Only the favourite flag for extra, with no progress, so extra stays in My courses with
        // an empty progress bar.
        post("submit-tracking-data-2", "publication_code", "extra", "favourite_sync", "changed", "is_favourite", "true");
    }

    @Test
    public void aNewLoginOpensOnAvailableAndItsRefreshFillsTheTabs() throws Exception {
        TestSupport.signIn("full@example.com", "full123");
        ReaderPrefs.setNeedsSoftResetCleanup(context, true);
        progressOnAnotherDevice();
        // Taken before the start, so the refresh that the start queues waits behind the latch and
        // the first assertions see the screen with no courses yet.
        CountDownLatch refresh = holdBackgroundWork();
        startLibrary(new Intent(context, LibraryActivity.class).putExtra("new-login", true));
        // Nothing in My courses yet: the library waits on Available.
        assertEquals(1, pager().getCurrentItem());
        assertTrue(tab(1) instanceof AvailableTabFragment);
        assertEquals(View.VISIBLE, tabView(1, R.id.library_tab_empty_list_text).getVisibility());
        // Lets the held refresh run; the pager can move to My courses only after this.
        refresh.countDown();
        // The new login's refresh brought courses: the pager moves to My courses.
        TestSupport.waitUntil(() -> pager().getCurrentItem() == 0);
        assertTrue(tab(0) instanceof MyCoursesFragment);
        assertTrue(tab(2) instanceof CompletedTabFragment);
        // Available lists both of the account's publications once the refresh has stored them.
        rows(1, 2);
        assertEquals(View.GONE, tabView(1, R.id.library_tab_empty_list_text).getVisibility());
        assertEquals(View.GONE, tabView(1, R.id.library_use_code_button).getVisibility());
        // The click turns the pager to Completed at once; the looper is idled before the buttons'
        // selected states are read.
        activity.findViewById(R.id.btn_completed).performClick();
        assertEquals(2, pager().getCurrentItem());
        idle();
        assertTrue(activity.findViewById(R.id.btn_completed).isSelected());
        assertFalse(activity.findViewById(R.id.btn_my_courses).isSelected());
    }

    @Test
    public void myCoursesListsFavouritesInProgressAndCompletedTheRest() throws Exception {
        TestSupport.signIn("full@example.com", "full123");
        progressOnAnotherDevice();
        startLibrary();
        // My courses holds only extra, a favourite with no progress, so its bar is shown at 0.
        RecyclerView courses = rows(0, 1);
        ProgressBar progress = (ProgressBar) row(courses, 0, R.id.publication_progress_bar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(0, progress.getProgress());
        // Demo moved to Completed because every task in its posted progress is complete.
        RecyclerView completed = rows(2, 1);
        assertEquals("Demo Publication", ((TextView) row(completed, 0, R.id.publication_title)).getText().toString());
        TextView date = (TextView) row(completed, 0, R.id.publication_completion_date);
        // Checked for null first, so a missing date fails here instead of being compared with the
        // row's text.
        assertNotNull(PublicationStore.getByCode("demo").getCompletedDate());
        assertEquals(PublicationStore.getByCode("demo").getCompletedDate(), date.getText().toString());
        // 100% follows from all four tasks being complete, and 75% from the quiz's 3 out of 4.
        assertEquals("100%", ((TextView) row(completed, 0, R.id.publication_progress)).getText().toString());
        assertEquals("75%", ((TextView) row(completed, 0, R.id.publication_score)).getText().toString());
    }

    @Test
    public void anEmptyLibraryOffersTheCodeForm() {
        // This test signs in no account of its own, so with no rows the library stays on Available
        // and shows the empty text with the code button.
        startLibrary();
        assertEquals(1, pager().getCurrentItem());
        TextView empty = (TextView) tabView(1, R.id.library_tab_empty_list_text);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(context.getString(R.string.library_empty_tab_available_codes), empty.getText().toString());
        View useCode = tabView(1, R.id.library_use_code_button);
        assertEquals(View.VISIBLE, useCode.getVisibility());
        useCode.performClick();
        assertCodeFormStarted();
    }

    private void assertCodeFormStarted() {
        // The shadow records the start instead of launching the form, and this call takes the
        // start off the record, so each start can be checked once.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AuthenticatedKodiakActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(AuthenticatedKodiakActivity.KodiakForm.ACTIVATION_CODE,
                started.getSerializableExtra("uk.co.dalnotra.reader.kodiakform"));
    }

    @Test
    public void theCodeMenuExtraOpensTheCodeFormWithItsError() {
        // The extras make the library open the code form as if its menu item had been chosen, and
        // show the given error as a toast.
        startLibrary(new Intent(context, LibraryActivity.class).putExtra("auto-menu", "use_code")
                .putExtra("auto-menu-error", "Enter your code"));
        assertCodeFormStarted();
        assertEquals("Enter your code", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapOnARowOpensItsDetails() {
        TestSupport.signIn("demo@example.com", "demo123");
        startLibrary();
        // rows has laid the list out, so the view holder at position 0 exists and can take the
        // click.
        rows(1, 1).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublicationDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("demo", started.getStringExtra("pubcode"));
    }

    @Test
    public void coversComeFromTheServerThenFromTheDeviceAndAPlaceholderWhereThereIsNone() {
        TestSupport.signIn("full@example.com", "full123");
        startLibrary();
        RecyclerView list = rows(1, 2);
        // Demo's cover arrives from the server as a bitmap; for extra the cover state must reach
        // DOWNLOAD_FAILED and its row keeps a drawable that is not a bitmap.
        TestSupport.waitUntil(() -> row(list, 0, R.id.publication_icon) != null
                && ((ImageView) row(list, 0, R.id.publication_icon)).getDrawable() instanceof BitmapDrawable);
        TestSupport.waitUntil(() -> CoverCache.states.get("extra") == CoverCache.CoverState.DOWNLOAD_FAILED);
        assertFalse(((ImageView) row(list, 1, R.id.publication_icon)).getDrawable() instanceof BitmapDrawable);
        // A new process while the server is unreachable: the cover saved on the device is shown.
        endProcess();
        server.stop();
        startLibrary();
        RecyclerView again = rows(1, 2);
        // The stored list needs no refresh to hide the empty-library text.
        assertEquals(View.GONE, tabView(1, R.id.library_tab_empty_list_text).getVisibility());
        assertEquals(View.GONE, tabView(1, R.id.library_use_code_button).getVisibility());
        TestSupport.waitUntil(() -> ((ImageView) row(again, 0, R.id.publication_icon)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void coversThatFailedForWantOfANetworkAreFetchedAfterTheNextRefresh() {
        TestSupport.signIn("demo@example.com", "demo123");
        startLibrary();
        rows(1, 1);
        // Waits until demo's cover has been downloaded before the process is ended.
        TestSupport.waitUntil(() -> CoverCache.bitmaps.containsKey("demo"));
        endProcess();
        // With the saved file gone and the caches cleared, the next start has no copy of the cover
        // and must fetch it again.
        CoverCache.getCoverFile("demo").delete();
        String endpoint = ReaderPrefs.getMobapiEndpoint(context);
        // The real endpoint is kept so it can be restored once the failing fetch has been seen.
        ReaderPrefs.setMobapiEndpoint(context, "http://127.0.0.1:1/mobapi/");
        startLibrary();
        RecyclerView list = rows(1, 1);
        TestSupport.waitUntil(() -> CoverCache.states.get("demo") == CoverCache.CoverState.DOWNLOAD_FAILED);
        assertFalse(((ImageView) row(list, 0, R.id.publication_icon)).getDrawable() instanceof BitmapDrawable);
        // The server is back; the user returns to the library.
        ReaderPrefs.setMobapiEndpoint(context, endpoint);
        // Returning to the library runs a new refresh, after which the cover that failed for want
        // of a network is fetched again.
        controller.pause().stop().restart().resume();
        TestSupport.waitUntil(() -> ((ImageView) row(list, 0, R.id.publication_icon)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aRefreshTheServerRefusesKeepsTheListAndSaysSo() {
        TestSupport.signIn("demo@example.com", "demo123");
        startLibrary();
        rows(1, 1);
        // The new server instance knows no login, so the refresh started by returning to the
        // library is refused.
        restartServer();
        controller.pause().stop().restart().resume();
        // The snackbar's text view exists only once the error is shown, so the test polls for it.
        TestSupport.waitUntil(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals(context.getString(R.string.error_mobapi_server_error),
                ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        // The refused refresh leaves the single stored row in place.
        rows(1, 1);
    }

    @Test
    public void badgesOpenTheServersPageOrShowItsError() throws Exception {
        TestSupport.signIn("demo@example.com", "demo123");
        startLibrary();
        // Demo has completed nothing yet, so the badge item shows the message dialog instead of a
        // page.
        clickMenu("My badges");
        DialogFragment error = dialog("messagedialog");
        assertEquals("You have no badge yet: complete a publication to earn one.", message(error));
        error.dismiss();
        // After demo's progress is posted as complete, the same menu item starts a browser on the
        // server's badge page.
        progressOnAnotherDevice();
        clickMenu("My badges");
        // The page is not started at once, so the test polls until a start is recorded.
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent badge = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, badge.getAction());
        // The data string is the assertion's message, so a failure shows the address that was
        // opened.
        assertTrue(badge.getDataString(), badge.getDataString().startsWith(site() + "/badge/"));
    }

    @Test
    public void theWelcomeVideoIsOfferedOnceAfterTheRefreshThatNamesIt() {
        TestSupport.signIn("demo@example.com", "demo123");
        startLibrary();
        DialogFragment offer = dialog("welcomevideo");
        AlertDialog alert = (AlertDialog) offer.requireDialog();
        assertEquals("Welcome to the demo", ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(site() + "/files/demo/ch2/clip.mp4", video.getStringExtra("url"));
        // Returning to the library runs another refresh; once rows(1, 1) has waited for it, no
        // welcome dialog is found, so the video is offered only once.
        controller.pause().stop().restart().resume();
        rows(1, 1);
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("welcomevideo"));
        // The player is built from the recorded intent and closes itself when its close button is
        // tapped.
        WelcomeVideoActivity player = Robolectric.buildActivity(WelcomeVideoActivity.class, video).setup().get();
        player.findViewById(R.id.btn_close_video).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void theMenuOpensHelpCreditsFeedbackAndTheServersLinks() {
        TestSupport.signIn("demo@example.com", "demo123");
        // Held so that Help and Credits are checked before the refresh, as they open the app's own
        // help pages and need nothing from the server.
        CountDownLatch refresh = holdBackgroundWork();
        startLibrary();
        clickMenu("Help");
        assertEquals(HelpReaderActivity.HelpPage.LIBRARY,
                shadowOf(activity).getNextStartedActivity().getSerializableExtra("uk.co.dalnotra.reader.helppage"));
        clickMenu("Credits");
        assertEquals(HelpReaderActivity.HelpPage.CREDITS,
                shadowOf(activity).getNextStartedActivity().getSerializableExtra("uk.co.dalnotra.reader.helppage"));
        // The refresh stores the server's feedback address and links for the menu.
        refresh.countDown();
        // Waiting for the row is how the test knows the released refresh has stored the feedback
        // address and the links.
        rows(1, 1);
        clickMenu("Feedback");
        assertEquals(site() + "/feedback/", shadowOf(activity).getNextStartedActivity().getDataString());
        // The item's label comes from the server's link, and it opens that link's page in a
        // browser.
        clickMenu("About the demo");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(site() + "/files/demo/ch1/menu.html", link.getDataString());
    }

    @Test
    @Config(shadows = KodiakPages.PostingWebView.class)
    public void anAssignedCodeRefreshesTheLibraryWithItsPublication() {
        TestSupport.signIn("demo@example.com", "demo123");
        startLibrary();
        rows(1, 1);
        clickMenu("Use activation code");
        Intent form = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The library is paused and stopped as it would be while the form covers it.
        controller.pause().stop();
        ActivityController<AuthenticatedKodiakActivity> kodiak = Robolectric.buildActivity(AuthenticatedKodiakActivity.class, form).setup();
        new KodiakPages(kodiak.get()).open().submit("code", "OPEN-EXTRA");
        assertTrue(kodiak.get().isFinishing());
        controller.restart();
        // The form's result is handed back before resume, and the library then refreshes and lists
        // the code's publication as the second row of Available.
        shadowOf(activity).receiveResult(form, shadowOf(kodiak.get()).getResultCode(), shadowOf(kodiak.get()).getResultIntent());
        controller.resume();
        assertEquals(1, pager().getCurrentItem());
        RecyclerView list = rows(1, 2);
        assertEquals("Extra Practice", ((TextView) row(list, 1, R.id.publication_title)).getText().toString());
    }

    @Test
    public void searchAndTheTagFilterAppearFromTwentyOneItems() throws Exception {
        TestSupport.signIn("full@example.com", "full123");
        startLibrary();
        rows(1, 2);
        SearchView search = (SearchView) tabView(1, R.id.library_searchview_available_pubs);
        assertEquals(View.GONE, search.getVisibility());
        // Nineteen fillers join the account's two publications, making the 21 rows from which
        // search and the tag filter appear.
        for (int i = 0; i < 19; i++) {
            LibraryEntries.create(new PublicationSync.Publication(new JSONObject("{\"publication_code\":\"p" + i
                    + "\",\"title\":\"Filler " + i + "\",\"sort_title\":\"filler " + i + "\",\"server_version\":1,"
                    + "\"access_status\":\"assigned\",\"compatible\":true}"), false), 0, 10);
        }
        RecyclerView list = rows(1, 21);
        assertEquals(View.VISIBLE, search.getVisibility());
        assertEquals(View.VISIBLE, tabView(1, R.id.library_spinner_holder).getVisibility());
        Spinner tags = (Spinner) tabView(1, R.id.library_spinner_filter_by_tag);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < tags.getCount(); i++) labels.add(tags.getItemAtPosition(i).toString());
        // The labels after "All" are the tags stored by the refresh.
        assertEquals(Arrays.asList("All", "Start here", "Media"), labels);
        // Every word must be in the title or the description; quoted words stay together.
        search.setQuery("bonus practice", false);
        assertEquals("Extra Practice", ((TextView) row(rows(1, 1), 0, R.id.publication_title)).getText().toString());
        search.setQuery("\"by hand\" sample", false); // one row again: wait for this search's row, not the last one's
        TestSupport.waitUntil(() -> "Demo Publication".equals(((TextView) row(rows(1, 1), 0, R.id.publication_title)).getText().toString()));
        // The same words in the wrong order inside quotes match nothing, so the list empties.
        search.setQuery("\"hand by\"", false);
        rows(1, 0);
        // An empty query brings back all 21 rows.
        search.setQuery("", false);
        rows(1, 21);
        tags.setSelection(2);
        // With the real spinner selection turned on in the base, the choice reaches the list only
        // when the spinner is laid out.
        tags.measure(0, 0);
        tags.layout(0, 0, 200, 50);
        // Only demo carries the "Media" tag, so it is the single row left.
        assertEquals("Demo Publication", ((TextView) row(rows(1, 1), 0, R.id.publication_title)).getText().toString());
        // "Start here" is carried by both publications from the server, so two rows remain and the
        // fillers drop out.
        tags.setSelection(1);
        tags.layout(0, 0, 200, 50);
        rows(1, 2);

        CountDownLatch refresh = holdBackgroundWork(); // the refresh on turning the device (the fillers are not the server's)
        activity = controller.recreate().get(); // turning the device keeps the chosen tag
        rows(1, 2);
        // The recreated screen's spinner is still on "Start here", the second item.
        assertEquals(1, ((Spinner) tabView(1, R.id.library_spinner_filter_by_tag)).getSelectedItemPosition());
        refresh.countDown();
    }

    @Test
    public void selectedPublicationsAreDeletedOnceTheDeleteIsConfirmed() {
        TestSupport.signIn("demo@example.com", "demo123");
        // Installed before the start, so the row shows its installed icon.
        TestSupport.installPublication("demo");
        startLibrary();
        RecyclerView list = rows(1, 1);
        assertEquals(View.VISIBLE, row(list, 0, R.id.publication_installed_icon).getVisibility());
        // A long press selects the row and opens the action mode, whose title counts the
        // selection.
        ActionMode mode = select(list, 0);
        assertEquals("1 selected", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.pub_list_context_delete, 0);
        // Delete only asks first; nothing is removed until the dialog's positive button is tapped.
        AlertDialog confirm = (AlertDialog) dialog("confirmdialog").requireDialog();
        assertEquals(context.getString(R.string.confirm_delete_message), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the confirmation, demo's status falls to 0 and its book directory is removed from
        // storage.
        TestSupport.waitUntil(() -> TestSupport.status("demo") == 0);
        assertFalse(new File(BookStorage.getStorageRoot(context), "demo").exists());
        // The list is redrawn after the delete, and the row's installed icon is hidden.
        TestSupport.waitUntil(() -> rows(1, 1) != null && row(list, 0, R.id.publication_installed_icon).getVisibility() == View.GONE);
    }

    private ActionMode select(RecyclerView list, int position) {
        // The long press starts the tab's action mode, which the test then reads from the
        // Available fragment's field.
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        return ((AvailableTabFragment) tab(1)).actionMode;
    }

    @Test
    public void forceDownloadFetchesAgainOrShowsTheServersError() throws Exception {
        TestSupport.signIn("demo@example.com", "demo123");
        startLibrary();
        RecyclerView list = rows(1, 1);
        // Force download enqueues a new request, so demo's status becomes 1 and its download id is
        // set.
        select(list, 0).getMenu().performIdentifierAction(R.id.pub_list_context_force_download, 0);
        TestSupport.waitUntil(() -> TestSupport.status("demo") == 1);
        long id = PublicationStore.getByCode("demo").downloadId;
        // The request recorded by the shadow DownloadManager points under the server's download
        // path.
        assertTrue(shadowOf(shadowOf(TestSupport.downloadManager()).getRequest(id)).getUri().toString().startsWith(site() + "/download/"));
        // After a restart the server knows no login: the next download is refused.
        restartServer();
        // The refused download shows the server's error in a dialog, resets the status to 0 and
        // leaves no request under the earlier id.
        select(list, 0).getMenu().performIdentifierAction(R.id.pub_list_context_force_download, 0);
        DialogFragment error = dialog("messagedialog");
        assertTrue(message(error), message(error).startsWith("Download failed with error response ERROR:BADAUTH"));
        assertEquals(0, TestSupport.status("demo"));
        assertEquals(null, shadowOf(TestSupport.downloadManager()).getRequest(id));
    }
}
