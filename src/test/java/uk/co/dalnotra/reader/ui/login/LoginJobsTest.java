/*
 * Drives LoginActivity under Robolectric against the server from TestSupport: form login, the
 * form's own checks, the backdoor e-mail, launch with a stored token, and the register and
 * forgot-password pages that return a result. Each test installs a one-thread executor whose only
 * thread is blocked on a latch, so work the app queues there waits until the test calls
 * gate.countDown. This lets a test check the form and put the endpoint setting back between a
 * submit and its request. The helpers share the activity and form fields, so startForm or launch
 * must run before submit, nextStarted or tapForResult.
 */
package uk.co.dalnotra.reader.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.login.LoginXpFragment;
import app.reader.ReaderPrefs;
import concurrency.ExecutorHolder;
import intents.IntentHelper;
import stubs.MobapiStub;
import uk.co.dalnotra.reader.TestSupport;
import uk.co.dalnotra.reader.ui.kodiak.ForgotPasswordActivity;
import uk.co.dalnotra.reader.ui.kodiak.KodiakActivity;
import uk.co.dalnotra.reader.ui.kodiak.KodiakPages;
import uk.co.dalnotra.reader.ui.kodiak.RegisterActivity;
import uk.co.dalnotra.reader.ui.library.LibraryActivity;
import uk.co.dalnotra.reader.ui.library.PublicationDetailsActivity;
import uk.nimbl.hackneyvs.R;

/** Log in, the splash with a stored login, the backdoor server root, registering and the forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private final Context context = TestSupport.context();
    private final SharedPreferences prefs = ReaderPrefs.getPrefs(context);
    /**
     * Released at most once per test; a test that never counts it down leaves every queued task
     * unrun until tearDown.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private MobapiStub server;
    private LoginActivity activity;
    /**
     * Set only by startForm; the stored-login tests leave it null.
     */
    private LoginXpFragment form;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        // Background work waits here, so a test acts between a submit and its request.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The first task takes the executor's single thread and keeps it, so any task submitted
        // later queues behind it until the latch opens.
        executor.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // the test is over
            }
        });
        // The holder's field is static, so this executor outlives the test unless tearDown clears
        // it.
        ExecutorHolder.executor = executor;
    }

    @After
    public void tearDown() {
        // shutdownNow interrupts the blocked task, which ends in its catch, and drops the queued
        // tasks without running them; nulling the static field keeps this executor out of the next
        // test.
        ExecutorHolder.executor.shutdownNow();
        ExecutorHolder.executor = null;
        server.stop();
    }

    private void idle() {
        // Runs the messages already posted to the main looper, so UI work a click posted has
        // happened before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LoginActivity launch(Intent intent) {
        // setup takes the activity through create, start and resume before returning it; the field
        // is what the other helpers read.
        activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        return activity;
    }

    /** The launcher start on a fresh install: the login form. */
    private LoginXpFragment startForm() {
        launch(null);
        // Null when the activity shows another fragment, as it does with a stored token.
        form = (LoginXpFragment) activity.getSupportFragmentManager().findFragmentById(R.id.login_fragment_container);
        return form;
    }

    private void submit(String email, String password) {
        form.emailField.setText(email);
        form.passwordField.setText(password);
        // The click and the idle run the form's submit handling; any request it queues stays
        // behind the gate.
        form.signInButton.performClick();
        idle();
    }

    /** The code has just written the endpoint setting (cleared it); point it at the stub again. */
    private void repointEndpoint() {
        // Fails unless the submit reset the setting to the built-in URL; the write back happens
        // while the gate still holds the queued request.
        assertEquals(context.getString(R.string.mobapi_base_url), ReaderPrefs.getMobapiEndpoint(context));
        ReaderPrefs.setMobapiEndpoint(context, server.mobapiUrl());
    }

    private Intent nextStarted() {
        // Each call takes the next started intent off the shadow's list, so a second call returns
        // the one after it.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertStoredLogin(String user) {
        // The token must be exactly 32 lowercase hex characters; the default empty string fails
        // the match, so a missing token fails too.
        assertTrue(prefs.getString("auth-token", "").matches("[0-9a-f]{32}"));
        assertEquals(user, prefs.getString("user-identifier", null));
    }

    @Test
    public void logInStoresTheLoginAndOpensTheLibrary() {
        startForm();
        submit("demo@example.com", "demo123");
        // The button stays disabled while the request waits behind the gate.
        assertFalse(form.signInButton.isEnabled());
        repointEndpoint(); // an e-mail that is no backdoor one clears the API root setting
        gate.countDown();
        // Waits for the activity to finish once the released request has completed.
        TestSupport.waitUntil(activity::isFinishing);
        assertStoredLogin("demo@example.com");
        assertTrue(prefs.getBoolean("needs-soft-reset-cleanup", false));
        Intent library = nextStarted();
        assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
        assertTrue(library.getBooleanExtra("new-login", false));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        startForm();
        submit("demo@example.com", "wrong");
        repointEndpoint();
        gate.countDown();
        // The server's refusal comes back as a dialog tagged messagedialog, showing the server's
        // own text.
        TestSupport.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("messagedialog") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("messagedialog");
        TextView message = dialog.requireDialog().findViewById(android.R.id.message);
        assertEquals("Incorrect e-mail address or password.", message.getText().toString());
        // The form is usable again and no token was stored.
        assertTrue(form.signInButton.isEnabled());
        assertNull(ReaderPrefs.getAuthToken(context));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyOrShortFieldsShowTheFormsMessagesAndSendNothing() {
        startForm();
        // An empty e-mail and a one-letter password each fail the form's own checks.
        submit("", "x");
        assertEquals(context.getString(R.string.error_field_required), form.emailField.getError().toString());
        assertEquals(context.getString(R.string.error_invalid_password), form.passwordField.getError().toString());
        // No task fragment was added, so no request was queued.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(LoginTaskFragment.TAG));
        // The endpoint still equals the server URL, so the setting was not reset the way a submit
        // that passes the checks resets it.
        assertEquals(server.mobapiUrl(), ReaderPrefs.getMobapiEndpoint(context));
    }

    @Test
    public void backdoorEmailSwitchesTheApiRoot() {
        startForm();
        // The gate is never released, so the request never runs; only the endpoint written during
        // the submit is checked.
        submit("staff@backdoor.invalid", "secret");
        assertEquals(context.getString(R.string.backdoor_mobapi_root), ReaderPrefs.getMobapiEndpoint(context));
    }

    @Test
    public void storedLoginShowsTheSplashThenTheLibrary() {
        // commit writes synchronously, so the token is already there when the activity reads it at
        // launch.
        prefs.edit().putString("auth-token", "t0").commit();
        launch(null);
        // Right after launch only the splash shows; the library start comes later.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        TestSupport.waitUntil(activity::isFinishing);
        Intent library = nextStarted();
        assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
        // Unlike a fresh login, a stored one adds no new-login extra.
        assertFalse(library.hasExtra("new-login"));
    }

    @Test
    public void storedLoginStartsADispatchIntentAtOnce() {
        prefs.edit().putString("auth-token", "t0").commit();
        Intent details = new Intent(context, PublicationDetailsActivity.class).putExtra("pubcode", "demo");
        // The intent to dispatch rides in an extra of the launch intent.
        launch(new Intent(context, LoginActivity.class).putExtra(IntentHelper.EXTRA_DISPATCH_INTENT, details));
        // With a stored token the activity finishes during setup and starts the wrapped intent at
        // once, skipping the splash wait and keeping its extras.
        assertTrue(activity.isFinishing());
        Intent started = nextStarted();
        assertEquals(PublicationDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("demo", started.getStringExtra("pubcode"));
    }

    /** Taps a login form button that opens a Kodiak activity for a result; returns its start intent. */
    private Intent tapForResult(TextView button) {
        button.performClick();
        // Opening either Kodiak page disables the form and resets the endpoint, just as a submit
        // does.
        assertFalse(form.signInButton.isEnabled());
        repointEndpoint();
        // The request intent is returned so the test can build the Kodiak activity from it and
        // later match its result to it.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void returnResult(Intent request, KodiakActivity from) {
        assertTrue(from.isFinishing());
        // Hands the Kodiak activity's result code and data to LoginActivity as if that activity
        // had returned, matched by the request intent; idle then runs the result handling.
        shadowOf(activity).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    @Test
    public void registeringStoresTheLoginAndOpensTheLibraryWithTheCodeMenu() {
        startForm();
        Intent request = tapForResult(form.registerButton);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, request).setup().get();
        KodiakPages page = new KodiakPages(register).open();
        assertEquals("register", page.formId());
        // Arguments come as field names and values in pairs; has_code set to on leads to the
        // auto-menu extra asserted below.
        page.submit("email", "new@example.com", "password", "secret1", "password2", "secret1", "has_code", "on");
        returnResult(request, register);
        assertStoredLogin("new@example.com");
        Intent library = nextStarted();
        assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
        assertTrue(library.getBooleanExtra("new-login", false));
        assertEquals("use_code", library.getStringExtra("auto-menu"));
    }

    @Test
    public void forgottenPasswordPageEndsAndTheFormComesBack() {
        startForm();
        Intent request = tapForResult(form.forgotButton);
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, request).setup().get();
        KodiakPages page = new KodiakPages(forgot).open();
        assertEquals("forgot-password", page.formId());
        page.submit("email", "demo@example.com");
        // Submitting swaps the page to the done form instead of ending the activity.
        assertEquals("forgot-password-done", page.formId());
        page.tap("Done");
        // Tapping Done ends the activity with RESULT_OK and shows the toast checked next.
        assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());
        assertEquals("Your password was reset", ShadowToast.getTextOfLatestToast());
        returnResult(request, forgot);
        // Returning re-enables the form that tapForResult left disabled.
        assertTrue(form.signInButton.isEnabled());
        assertTrue(form.emailField.isEnabled());
    }

    @Test
    public void kodiakQueryValuesAreDecodedOnce() {
        // Built without an intent, since follow handles the kodiak link directly without opening a
        // page.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Worked example: a%2Bb%26c%25d decodes once to a+b&c%d, and a second decode would turn
        // that + into a space; in use_code%3A50%25+off the + is an encoded space, giving
        // use_code:50% off.
        new KodiakPages(register).follow("kodiak:register?token=a%2Bb%26c%25d&user=x%40y.com&action=use_code%3A50%25+off");
        Intent result = shadowOf(register).getResultIntent();
        assertEquals("a+b&c%d", result.getStringExtra("uk.co.dalnotra.reader.token"));
        assertEquals("x@y.com", result.getStringExtra("uk.co.dalnotra.reader.user_identifier"));
        assertEquals("use_code:50% off", result.getStringExtra("uk.co.dalnotra.reader.action"));

        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // A cancel link ends with RESULT_CANCELED and shows its decoded message as a toast.
        new KodiakPages(forgot).follow("kodiak:cancel?message=50%25+off%26more");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(forgot).getResultCode());
        assertEquals("50% off&more", ShadowToast.getTextOfLatestToast());
    }
}
