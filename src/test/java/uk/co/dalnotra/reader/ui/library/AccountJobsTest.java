/*
 * Tests the account forms and log out reached from the library's menu. A form test signs in,
 * starts the library and clicks a menu item. It builds the AuthenticatedKodiakActivity from the
 * intent the library started for a result, then lets KodiakPages fetch the form's pages over HTTP
 * and fill them in. Each test then checks how the form ended: its finishing flag, its result code,
 * a toast or the session cookie. The PostingWebView shadow in the config is what lets
 * KodiakPages.open replay a POST the form's WebView makes.
 */
package uk.co.dalnotra.reader.ui.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.webkit.CookieManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.login.LoginXpFragment;
import app.reader.ReaderPrefs;
import uk.co.dalnotra.reader.TestSupport;
import uk.co.dalnotra.reader.ui.kodiak.AuthenticatedKodiakActivity;
import uk.co.dalnotra.reader.ui.kodiak.KodiakPages;
import uk.co.dalnotra.reader.ui.login.LoginActivity;
import uk.nimbl.hackneyvs.R;

/** The account forms (Kodiak pages for a signed-in user) and log out, reached from the library's menu. */
@Config(shadows = KodiakPages.PostingWebView.class)
public class AccountJobsTest extends LibraryTestBase {
    private final Context context = TestSupport.context();
    private final SharedPreferences prefs = ReaderPrefs.getPrefs(context);
    /**
     * Kept so a test can drive the form's lifecycle after open, such as destroying it or pausing
     * and resuming it.
     */
    private ActivityController<AuthenticatedKodiakActivity> formController;
    /**
     * Set by open, or directly by a test that builds the form itself; assertEnded reads only this
     * field.
     */
    private AuthenticatedKodiakActivity form;

    /** Signs in, opens the library and picks a menu item that opens an account form; returns its page. */
    private KodiakPages open(int menuItem) {
        TestSupport.signIn("demo@example.com", "demo123");
        startLibrary();
        shadowOf(activity).clickMenuItem(menuItem);
        // The library starts the form for a result, so its extras travel in this intent; building
        // the form from it gives the form the same extras.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // setup runs create, start and resume, so the form has already asked its WebView for its
        // first page before KodiakPages.open reads that request.
        formController = Robolectric.buildActivity(AuthenticatedKodiakActivity.class, intent).setup();
        form = formController.get();
        // open also answers the page's form-id script through the form's bridge and follows any
        // next link on a result page. The returned page may therefore be past the first one.
        return new KodiakPages(form).open();
    }

    private void assertEnded(int resultCode) {
        assertTrue(form.isFinishing());
        // The result code comes from the shadow, so it is what the form set before finishing; it
        // is not delivered to the library.
        assertEquals(resultCode, shadowOf(form).getResultCode());
    }

    private static void confirm(FragmentActivity activity, String tag) {
        // The dialog must already be showing under this tag; if it is not, the lookup gives null
        // and the next line throws.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> true);
    }

    @Test
    public void accountDetailsEndOnDone() {
        // The "Done" link goes through the form's own WebViewClient in KodiakPages.follow, which
        // may take it over instead of loading it.
        KodiakPages page = open(R.id.library_menu_account_details);
        assertEquals("account_details", page.formId());
        assertTrue(page.html.contains("Signed in as demo@example.com"));
        page.tap("Done");
        assertEnded(Activity.RESULT_OK);
        // The cookie check holds only after destroy. Checking it earlier would not test that the
        // session ends with the form.
        formController.pause().stop().destroy();
        assertNull(CookieManager.getInstance().getCookie(page.url)); // the session ends with the form
    }

    @Test
    public void changePasswordChangesItAtTheServer() {
        KodiakPages page = open(R.id.library_menu_change_password);
        assertEquals("change_password", page.formId());
        // Fields come in name/value pairs. An odd count makes submit read past the end of the
        // array and throw.
        page.submit("old_password", "demo123", "new_password", "fresh99", "new_password2", "fresh99");
        assertEnded(Activity.RESULT_OK);
        assertEquals("Your password was changed", ShadowToast.getTextOfLatestToast());
        // A sign-in with the new password afterwards checks that the change reached the server,
        // not only the form.
        TestSupport.signIn("demo@example.com", "fresh99");
    }

    @Test
    public void activationCodeAssignedEndsWithResultOne() {
        KodiakPages page = open(R.id.library_menu_use_code);
        assertEquals("activation_code", page.formId());
        page.submit("code", "OPEN-EXTRA");
        // Result 1 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so the library can tell a
        // code that added a publication from a plain end.
        assertEnded(1);
        assertEquals("Extra Practice was added to your library", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelEndsCanceled() {
        open(R.id.library_menu_change_password).tap("Cancel");
        assertEnded(Activity.RESULT_CANCELED);
    }

    @Test
    public void tokenTheServerRefusesShowsAnErrorThenEnds() {
        TestSupport.signIn("demo@example.com", "demo123");
        // The token is overwritten after signing in but before the library starts, so the form's
        // first request carries a token the server refuses. This test builds the form itself and
        // never sets formController.
        prefs.edit().putString("auth-token", "0000").commit();
        startLibrary();
        shadowOf(activity).clickMenuItem(R.id.library_menu_account_details);
        form = Robolectric.buildActivity(AuthenticatedKodiakActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        new KodiakPages(form).open();
        assertTrue(form.errorShown);
        // Pressing the error dialog's positive button is what ends the form, canceled.
        confirm(form, "kodiakerrordialog");
        assertEnded(Activity.RESULT_CANCELED);
    }

    @Test
    public void lostLoginSendsTheFormBackToLogin() {
        open(R.id.library_menu_account_details);
        // Removing the token while the form is open, then pausing and resuming it, checks that the
        // form looks for a login again on resume.
        prefs.edit().remove("auth-token").commit();
        formController.pause().resume();
        Intent login = shadowOf(form).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is told which package to return to, here the app's own.
        assertEquals(context.getPackageName(), login.getStringExtra("packageName"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void logOutClearsTheLoginAndDataAndShowsTheLoginForm() throws Exception {
        // Without a mounted state, getExternalFilesDir may give no directory to put the book in.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestSupport.signIn("demo@example.com", "demo123");
        startLibrary();
        // Waiting for the listing to give demo a status (0) first means the -1 checked after log
        // out is a change log out made.
        TestSupport.waitUntil(() -> TestSupport.status("demo") == 0);
        context.getSharedPreferences("pub.demo", 0).edit().putString("current_page", "p1").commit();
        File book = new File(context.getExternalFilesDir(null), "demo/manifest.xml");
        book.getParentFile().mkdirs();
        // One byte is enough to make the book directory non-empty, so the check below shows the
        // whole directory was deleted.
        Files.write(book.toPath(), new byte[1]);

        shadowOf(activity).clickMenuItem(R.id.library_menu_log_out);
        // Idling lets the confirm dialog come up, so confirm can find it by its tag.
        idle();
        confirm(activity, "confirmdialog");

        assertNull(ReaderPrefs.getAuthToken(context));
        // Log out sets app-version back to the app's own version resource, not to nothing.
        assertEquals(context.getResources().getInteger(R.integer.app_version), prefs.getInt("app-version", 0));
        assertTrue(context.getSharedPreferences("pub.demo", 0).getAll().isEmpty());
        assertFalse(book.getParentFile().exists());
        assertEquals(-1, TestSupport.status("demo"));
        assertTrue(activity.isFinishing());
        Intent login = shadowOf(activity).getNextStartedActivity();
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertTrue(loginActivity.getSupportFragmentManager().findFragmentById(R.id.login_fragment_container)
                instanceof LoginXpFragment);
    }
}
