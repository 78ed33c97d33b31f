/*
 * Adds an email field to the base login screen and checks both fields before returning
 * credentials. getCredentials clears earlier errors, flags empty or too-short input and moves
 * focus to the last flagged field. Only when both fields pass does it choose a server endpoint
 * from the email and build a Credentials object; otherwise it returns null. setControlsEnabled and
 * hideKeyboard extend the base versions so they cover the email field too.
 */
package app.login;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import api.Auth;
import api.Credentials;

import app.reader.ReaderPrefs;

import uk.co.dalnotra.reader.ui.login.BaseLoginFragment;
import uk.nimbl.hackneyvs.R;

public class LoginXpFragment extends BaseLoginFragment {
    /**
     * Assigned in onCreateView, so the other methods can only be used after the view has been
     * created.
     */
    public EditText emailField;

    @Override
    public final int getLayoutResId() {
        return R.layout.login_ui_xp_fragment;
    }

    @Override
    public final void setControlsEnabled(boolean controlsEnabled) {
        super.setControlsEnabled(controlsEnabled);
        this.emailField.setEnabled(controlsEnabled);
    }

    @Override
    public final Auth getCredentials() {
        // Stays null when validation fails; callers get null rather than partial credentials.
        Credentials auth = null;
        Context context = getActivity();
        boolean hasError = false;
        View focusView = null;
        this.emailField.setError(null);
        this.passwordField.setError(null);
        String emailText = this.emailField.getText().toString();
        String passwordText = this.passwordField.getText().toString();
        // Password is checked first and email second, so when both are empty, both show errors and
        // focus ends on the email field.
        if (TextUtils.isEmpty(passwordText)) {
            this.passwordField.setError(context.getString(R.string.error_field_required));
            focusView = this.passwordField;
            hasError = true;
        } else if (passwordText.length() < 2) {
            this.passwordField.setError(context.getString(R.string.error_invalid_password));
            focusView = this.passwordField;
            hasError = true;
        }
        // The email is only checked for emptiness; its format is not checked here.
        if (TextUtils.isEmpty(emailText)) {
            this.emailField.setError(context.getString(R.string.error_field_required));
            focusView = this.emailField;
            hasError = true;
        }
        // hasError is only set together with focusView, so focusView is not null here.
        if (hasError) {
            focusView.requestFocus();
        } else {
            boolean isBackdoorEmail = false;
            String backdoorEmailRegexp = getResources().getString(R.string.backdoor_email_regexp);
            // An empty regexp resource turns the match off, so every email keeps the default
            // endpoint.
            if (!"".equals(backdoorEmailRegexp)) {
                isBackdoorEmail = emailText.matches(backdoorEmailRegexp);
            }
            String mobapiEndpoint;
            if (isBackdoorEmail) {
                mobapiEndpoint = getResources().getString(R.string.backdoor_mobapi_root);
            } else {
                mobapiEndpoint = null;
            }
            // Written on every successful check, so an earlier alternative endpoint is replaced by
            // null when a later email does not match.
            ReaderPrefs.setMobapiEndpoint(context, mobapiEndpoint);
            auth = new Credentials();
            auth.email = emailText;
            auth.password = passwordText;
        }
        return auth;
    }

    @Override
    public final void hideKeyboard(InputMethodManager imm) {
        // Each focused field hides the keyboard through its own window token.
        if (this.passwordField.hasFocus()) {
            imm.hideSoftInputFromWindow(this.passwordField.getWindowToken(), 0);
        }
        if (this.emailField.hasFocus()) {
            imm.hideSoftInputFromWindow(this.emailField.getWindowToken(), 0);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the view; the email field is looked up in it afterwards.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.emailField = view.findViewById(R.id.email);
        // A boolean resource chooses which of the two hint strings is shown.
        this.emailField.setHint(getResources().getBoolean(R.bool.advertise_xp_user_names) ? R.string.prompt_xp_login_name_with_user_names : R.string.prompt_xp_login_name);
        return view;
    }
}
