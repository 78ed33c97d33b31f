package uk.co.dalnotra.reader.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import api.Auth;

import app.reader.ReaderPrefs;

import uk.co.dalnotra.reader.ui.kodiak.ForgotPasswordActivity;
import uk.co.dalnotra.reader.ui.kodiak.RegisterActivity;
import uk.nimbl.hackneyvs.R;

/**
 * An individual fragment containing the user identifier and password controls displayed at app login.
 * You can extend this fragment to provide app-specific function.
 */
public abstract class BaseLoginFragment extends Fragment {

    // Additional controls which the inheriting class's view must contain...
    public EditText passwordField;
    public Button signInButton;
    public Button registerButton;
    public Button forgotButton;
    public Button privacyButton;

    public static final int NO_ID = 0;

    /**
     * Callback used to notify that the login form is submitted
     */
    public interface LoginFormListener {
        /**
         * Notifies the Activity when the login form is submitted.
         * @param creds Bundle of credentials to use for login authentication.
         */
        void onLoginRequested(Auth creds);

        /**
         * Notifies the Activity that a new account has been registered and they should be
         * moved into the library with these credentials.
         * @param authToken Authorisation token returned from the service.
         * @param userIdentifier Associated user name or email address.
         * @param action Code entry action to activate during splash if non-null.
         */
        void onRegistrationComplete(final String authToken, final String userIdentifier, final String action);
    }

    /**
     * Override to specify inherited layout file.
     * This layout file should not contain the CTA buttons specific to this class.
     */
    public abstract int getLayoutResId();

    /**
     * @return The data the Fragment needs to pass to the TaskFragment to initiate
     * the login process. Return null if the credentials are deemed insufficient.
     */
    public abstract Auth getCredentials();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Outline the important finds from the standard fragment layout
        final View rootView = inflater.inflate(R.layout.login_ui_fragment, container, false);
        final ViewGroup controlsContainer = rootView.findViewById(R.id.login_controls);

        // Inflate any custom fields and content as required
        inflater.inflate(getLayoutResId(), controlsContainer, true /* attach layout */);

        // Apply click event listeners to standard controls
        passwordField = rootView.findViewById(R.id.password);
        // IME_NULL also covers the hardware Enter key, so the form submits from either keyboard.
        // That key calls this on key down and again on key up; only the key down submits.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
                    if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        submitLogin();
                    }
                    return true;
                }
                return false;
            }
        });

        signInButton = rootView.findViewById(R.id.sign_in_button);
        // The click listeners are set on every view creation, so a recreated view is wired up
        // again.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitLogin();
            }
        });

        // configure the privacy policy button
        privacyButton = rootView.findViewById(R.id.privacy_button);
        // The privacy button is only made visible and given a listener when the resource flag
        // allows it; otherwise it keeps the visibility set in the layout.
        if(getResources().getBoolean(R.bool.show_login_privacy_policy_link)) {
            privacyButton.setVisibility(View.VISIBLE);
            privacyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = getString(R.string.privacy_policy_url);
                    // getString does not return null for an existing resource, so this check does
                    // not stop an empty URL from being parsed.
                    if (url != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                }
            });
        }

        // configure the self-registration button
        registerButton = rootView.findViewById(R.id.register_button);
        if(!getResources().getBoolean(R.bool.hide_self_registration)) {
            registerButton.setVisibility(View.VISIBLE);
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Controls are disabled before launching so a second tap cannot start another
                    // activity; onActivityResult re-enables them.
                    setControlsEnabled(false);
                    Context context = getActivity();
                    if(context != null) {
                        // Reset the server endpoint before self-registering.
                        ReaderPrefs.setMobapiEndpoint(context, null);
                        // Request code 201 is what onActivityResult checks to recognise a
                        // registration result.
                        startActivityForResult(new Intent(context.getApplicationContext(), RegisterActivity.class), 201);
                    }
                }
            });
        }


        // configure the reset password button
        forgotButton = rootView.findViewById(R.id.forgot_button);
        if(getResources().getBoolean(R.bool.allow_password_reset)) {
            forgotButton.setVisibility(View.VISIBLE);
            forgotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setControlsEnabled(false);
                    Context context = getActivity();
                    if(context != null) {
                        // Reset the server endpoint before resetting the password.
                        ReaderPrefs.setMobapiEndpoint(context, null);
                        // Request code 202 gets no special handling; its result only re-enables
                        // the controls.
                        startActivityForResult(new Intent(context.getApplicationContext(), ForgotPasswordActivity.class), 202);
                    }
                }
            });
        }

        // configure the content-adapting layout
        final LinearLayout layout = rootView.findViewById(R.id.login_footer_links);
        final View view = rootView.findViewById((R.id.login_fragment_frame));
        // Widths are not measured until layout, so the links are checked in a global layout
        // callback.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(
                new LayoutOrientationListener(layout, view));

        // Pass rootView to caller
        return rootView;
    }

    /**
     * Handle data supplied by activities launched from this Fragment.
     * @param requestCode The request code specified when invoking the child activity
     * @param resultCode The result code returned from the child activity
     * @param result Any returned data
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent result) {
        Activity activity = getActivity();
        if(activity == null) {
            return;
        }
        // Determine if registration has completed.
        // If it completes successfully, keep the controls locked,
        // otherwise re-enable them.
        boolean registered = false;
        // Both the token and the user identifier must be present; a partial result counts as a
        // failed registration.
        if(requestCode == 201 && resultCode == Activity.RESULT_OK && result != null) {
            // Success?
            String authToken = result.getStringExtra("uk.co.dalnotra.reader.token");
            String userId = result.getStringExtra("uk.co.dalnotra.reader.user_identifier");
            String action = result.getStringExtra("uk.co.dalnotra.reader.action");
            if(authToken != null && userId != null) {
                // Notify that registration is complete.
                if (activity instanceof LoginFormListener) {
                    ((LoginFormListener) activity).onRegistrationComplete(authToken, userId, action);
                    registered = true;
                }
            }
        }
        // After a successful registration the controls stay disabled while the activity moves to
        // the library.
        setControlsEnabled(!registered);
    }

    public void setControlsEnabled(boolean enable) {
        // Each button is toggled even if hidden, so all five views must exist in the layout.
        passwordField.setEnabled(enable);
        signInButton.setEnabled(enable);
        registerButton.setEnabled(enable);
        forgotButton.setEnabled(enable);
        privacyButton.setEnabled(enable);
    }

    /**
     * Hide the on-screen keyboard.
     * @param imm The InputMethodManager
     */
    public void hideKeyboard(InputMethodManager imm) {
        if (passwordField.hasFocus()) {
            imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        }
    }

    public BaseLoginFragment() {
        super();
    }

    public final void submitLogin() {
        // Obtain the data to be passed into the Activity.
        Auth credentials = this.getCredentials();
        // A null from getCredentials means the input was judged insufficient, and nothing is
        // submitted.
        if (credentials == null) {
            return;
        }

        Activity activity = getActivity();
        // getActivity() is not null-checked here, so this assumes the fragment is attached when
        // the form is submitted.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.hideKeyboard(imm);

        // The Activity needs to implement LoginFormListener to hear the call.
        if (activity instanceof LoginFormListener) {
            ((LoginFormListener) activity).onLoginRequested(credentials);
        }
    }

}
