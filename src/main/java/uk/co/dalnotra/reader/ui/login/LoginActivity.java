package uk.co.dalnotra.reader.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import api.Auth;
import api.RegisterDeviceTask;

import bridge.BridgeActivity;

import app.dialogs.DialogUtils;

import concurrency.ExecutorHolder;

import intents.IntentHelper;

import app.reader.ReaderPrefs;

import app.login.LoginSplashFragment;
import app.login.LoginXpFragment;

import app.telemetry.Telemetry;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.ui.library.LibraryActivity;
import uk.nimbl.hackneyvs.R;

/**
 * The (usually initial) activity which handles user login.
 * It displays a splash screen when a login already exists, otherwise the login form.
 * Upon successful completion of the login process it transfers control to
 * the library.
 */
public class LoginActivity
        extends BridgeActivity
        implements
        LoginTaskFragment.LoginTaskCallbacks,
        BaseLoginFragment.LoginFormListener,
        SplashDelayFragment.SplashDelayListener
{
    public IntentHelper intentHelper = new IntentHelper(this);

    /**
     * Launch the library.
     * @param newLogin Whether or not to start the library and assign bearIds (records) to
     *                 the new login token.
     * @param useCodeMenu Whether to display the code entry form on entry. Normally false.
     * @param codeMenuError Optional error message which will be displayed in the code entry form.
     */
    public final void launchLibrary(boolean newLogin, boolean useCodeMenu, String codeMenuError) {
        // A null result means no dispatch intent was resolved; a non-null one is started
        // unchanged, so none of the extras below are added to it.
        Intent intent = intentHelper.resolveIntent(this.getIntent());
        // if this activity was launched by another component using a dispatch intent,
        // we'll end up using that one to start the library.
        if(intent == null) {
            intent = new Intent(this.getApplicationContext(), LibraryActivity.class);
            // The presence of the "new-login" or "auto-menu" extra will trigger
            // a series of actions in the library, which we don't want to
            // do if launching from a dispatch intent.
            if(newLogin) {
                // Only a fresh login sets "new-login"; the splash path passes false, so an
                // existing session never triggers the library's new-login actions.
                intent.putExtra("new-login", true);
            }
            if(useCodeMenu) {
                intent.putExtra("auto-menu", "use_code");
                // The error extra is only meaningful alongside the code menu, so it is added only
                // when useCodeMenu is true.
                if(codeMenuError != null) {
                    intent.putExtra("auto-menu-error", codeMenuError);
                }
            }
        }
        // finish() follows so that back navigation from the library does not return to the login
        // screen.
        startActivity(intent);
        finish();
    }

    /// @name LoginTaskCallbacks
    //@{
    /**
     * Persist the new authentication token and credentials, if provided, then launch the library.
     * @param bypassLogin {@code true} if no login is required to use this app.
     *                    {@code false} is the normal case.
     * @param authToken The authentication token to be stored.
     *                  Not required if {@code bypassLogin} is {@code true}.
     * @param userId The user identifier (normally an email address) to be displayed when
     *               showing bear (record) details. Not required if {@code bypassLogin} is {@code true}.
     * @param codeAction To be passed to launchLibrary: an action to accompany the code entry menu.
     */
    @Override
    public final void onLoginFinished(final boolean bypassLogin, final String authToken, final String userId, String codeAction) {
        // The application context is used because these writes must still happen if this activity
        // is already finishing.
        Context context = BearApplication.instance;
        // Delete old authentication details.
        Telemetry.reset(context);
        // Add the new authentication details (if any) and launch the library.
        if (bypassLogin) {
            // Bypass and auth-token are kept mutually exclusive: each branch sets one key and
            // removes the other.
            context.getSharedPreferences("reader", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("bypass", true)
                    .remove("auth-token")
                    .apply();
        } else {
            context.getSharedPreferences("reader", Context.MODE_PRIVATE)
                    .edit()
                    .putString("auth-token", authToken)
                    .remove("bypass")
                    .apply();
        }
        // set the "needs cleanup" preference again
        ReaderPrefs.setNeedsSoftResetCleanup(context, !bypassLogin);

        // A null userId leaves any previously stored identifier in place rather than clearing it.
        if(userId != null) {
            context.getSharedPreferences("reader", Context.MODE_PRIVATE)
                    .edit()
                    .putString("user-identifier", userId)
                    .apply();
        }
        String codeError = null;
        boolean useCode = false;
        if(codeAction != null) {
            // The limit of 2 keeps any further colons inside the error text, e.g.
            // "use_code:bad:code" gives action "use_code" and error "bad:code".
            String[] codeActionSplit = codeAction.split(":", 2);
            // Any action other than "use_code" is ignored, and the library opens normally.
            if("use_code".equals(codeActionSplit[0])) {
                useCode = true;
                if(codeActionSplit.length > 1) {
                    codeError = codeActionSplit[1];
                }
            }
        }
        launchLibrary(true, useCode, codeError);
    }
    //@}

    /**
     * Start a device registration task, unless one is already running.
     *
     * Called when the login form is submitted
     * @param creds the credentials to be used for authentication.
     */
    @Override
    public final void onLoginRequested(Auth creds) {
        FragmentManager fm = getSupportFragmentManager();
        // The task fragment is looked up by tag so that a retained instance surviving a rotation
        // is reused instead of a second task being started.
        Fragment loginFragment = fm.findFragmentByTag(LoginTaskFragment.TAG);

        LoginTaskFragment loginFrag;
        if (loginFragment instanceof LoginTaskFragment) {
            loginFrag = (LoginTaskFragment)loginFragment;
        } else {
            // create the fragment...
            loginFrag = new LoginTaskFragment();
            // Retention keeps the fragment, with its state and its role as the task listener,
            // across configuration changes while the task runs.
            loginFrag.setRetainInstance(true);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(loginFrag, LoginTaskFragment.TAG);
            transaction.commit();
        }
        // ...and queue it up for execution
        if(loginFrag.canInvoke()) {
            RegisterDeviceTask task = new RegisterDeviceTask();
            task.credentials = creds;
            task.listener = loginFrag;
            // The task reports to the fragment rather than the activity, so a result arriving
            // while the activity is being recreated is held until deliverResult can run.
            task.executeOnExecutor(ExecutorHolder.getExecutor(), new Void[0]);
            // Marking the fragment active after execution is queued makes it disable the form
            // controls immediately.
            loginFrag.invocationSucceeded();
        }
    }

    /**
     * Enable or disable controls in the login form.
     * @param enable false to disable controls, true to enable them.
     */
    @Override
    public final void setControlsEnabled(boolean enable) {
        // Get a reference to the login form from the container.
        // If it is there, set it, if not then we don't care!
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.login_fragment_container);
        // The container may hold the splash fragment instead of a form, in which case nothing is
        // changed.
        BaseLoginFragment loginForm = (f instanceof BaseLoginFragment) ? (BaseLoginFragment)f : null;
        if(loginForm != null) {
            loginForm.setControlsEnabled(enable);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launch is accepted if it carries a resolvable dispatch intent, names this package as
        // "packageName", or this activity is the task root; anything else finishes at once.
        String packageName = this.getIntent().getStringExtra("packageName");
        boolean fromSelf = packageName != null && packageName.equals(this.getPackageName());
        Intent dispatchIntent = intentHelper.resolveIntent(this.getIntent());
        if(dispatchIntent == null && !fromSelf && !this.isTaskRoot()) {
            // Not the right way to load the app. Bail at once.
            this.finish();
            return;
        }

        // The content view is only set after the launch check, so a rejected launch never inflates
        // the layout.
        setContentView(R.layout.login_activity);

        // if Auth Token exists, assume user is logged in
        if(ReaderPrefs.getAuthToken(this) != null) {
            // After recreation the splash fragment is restored by the fragment manager, so adding
            // it again would duplicate it.
            if (savedInstanceState == null) {
                // Instantiate and place the splash fragment.
                LoginSplashFragment splash = new LoginSplashFragment();
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.login_fragment_container, splash);
                transaction.commit();
            }
            // The delay fragment is reused by tag so a rotation during the splash does not restart
            // the two-second wait.
            if(dispatchIntent == null) {
                // create and launch the fragment
                FragmentManager fm = getSupportFragmentManager();
                Fragment dlyFragment = fm.findFragmentByTag(SplashDelayFragment.TAG);
                SplashDelayFragment dly;
                if(dlyFragment instanceof SplashDelayFragment) {
                    dly = (SplashDelayFragment)dlyFragment;
                } else {
                    dly = new SplashDelayFragment();
                    dly.setRetainInstance(true);
                    FragmentTransaction txn = fm.beginTransaction();
                    txn.add(dly, SplashDelayFragment.TAG);
                    txn.commit();
                }
                // canStart() is only true before the first run, so a retained fragment already
                // counting down is not started twice.
                if(dly.canStart()) {
                    dly.invocationSucceeded();
                }
            } else {
                // resolved a dispatch intent
                launchLibrary(false, false, null);
            }
        //  otherwise present the login form
        } else {

            // Lock the login screen to portrait unless landscape is allowed.
            if(!this.getResources().getBoolean(R.bool.login_allow_landscape_login_screen)) {
                // This is applied on every creation, including restores, because the requested
                // orientation is not kept by the restored fragments.
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // The login form is restored from saved instance state.
            if (savedInstanceState != null) {
                // The saved state already restores the form fragment; adding another would stack
                // two forms in the container.
                return;
            }

            // Keep a reference to the container frame.
            View container = findViewById(R.id.login_fragment_container);
            if (container != null) {
                // put the XP Fragment in!
                LoginXpFragment xpFrag = new LoginXpFragment();
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.login_fragment_container, xpFrag);
                transaction.commit();
            }

        }
    }

    @Override
    public final void onLoginError(String messageToDisplay) {
        // Controls are re-enabled after the error so the user can retry; the message may be null.
        DialogUtils.show(getSupportFragmentManager(), getString(R.string.error_device_registration_title), messageToDisplay);
        setControlsEnabled(true);
    }

    /**
     * <p>Called when a new account has been registered.</p>
     * @param authToken Authentication token for this account.
     * @param userIdentifier Email address or user name associated with this account.
     * @param action Code entry to complete after splash.
     */
    @Override
    public final void onRegistrationComplete(final String authToken, final String userIdentifier, final String action) {
        // Encapsulate the result as parameter to onLoginFinished.
        onLoginFinished(false, authToken, userIdentifier, action);
    }

    /**
     * Called when the splash delay has elapsed; launches the library.
     */
    @Override
    public final void onSplashDelayFinished() {
        // false keeps an existing session from being treated as a new login in the library.
        launchLibrary(false, false, null); // don't say "new login"
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
    }
}
