/*
 * Shows the signed-in user's Kodiak account forms, picking the form from a KodiakForm extra that
 * is read before the base onCreate runs. loadContent POSTs the stored auth token with platform,
 * app version and interface language to the server's /login-mob/ page. Its next parameter names
 * the form path plus an optional extra path. AuthenticatedWebViewClient turns the badauth,
 * badnext, timeout and assigned kodiak: links into error dialogs or a RESULT_ASSIGNED finish, and
 * leaves other URLs to KodiakWebViewClient. onResume sends the user to login whenever no token is
 * stored, and a finishing activity clears the WebView cookies.
 */
package uk.co.dalnotra.reader.ui.kodiak;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import api.ApiClient;

import app.reader.AppSupport;
import app.reader.ReaderPrefs;

import uk.co.dalnotra.reader.ui.library.LibraryActivity;
import uk.nimbl.hackneyvs.R;

public class AuthenticatedKodiakActivity extends KodiakActivity {
    
    
    public KodiakForm formPage;
    
    
    @Override
    public final int errorTitleRes () {
        // With no form from the intent, errors use the generic failure title.
        if (formPage != null) {
            return formPage.titleRes;
        }
        return R.string.kodiak_dialog_title_generic_failure;
    }
    
    
    @Override
    public final boolean isFormPage (String formIdentifier) {
        // Form identifiers the page may report without a reload; KodiakActivity's
        // FormIdentifierBridge calls loadContent again for any other identifier, null included.
        return ("account_details".equals(formIdentifier) 
                || "change_password".equals(formIdentifier)
                || "activation_code".equals(formIdentifier)
                || "invitation_code".equals(formIdentifier)
                || "invitation_code_confirm".equals(formIdentifier));
    }
    
    
    @Override
    public final void onCreate (Bundle savedInstanceState) {
        Intent intent = getIntent();
        Serializable serializedForm = intent.getSerializableExtra("uk.co.dalnotra.reader.kodiakform");
        // A missing or mistyped extra leaves formPage null, so loadContent then loads nothing.
        if (serializedForm instanceof KodiakForm) {
            formPage = (KodiakForm) serializedForm;
        }
        
        super.onCreate(savedInstanceState);
    }
    
    
    @Override
    public final void onResume () {
        super.onResume();
        
        // Checked on every resume, so a token cleared while the activity was in the background
        // also leads to the login screen.
        boolean loggedIn = (ReaderPrefs.getAuthToken(this) != null);
        if (!loggedIn) {
            AppSupport.openLogin(this);
        }
    }
    
    
    @Override
    public final void onDestroy () {
        super.onDestroy();
        // isFinishing is false when the activity is only being recreated, so cookies survive a
        // configuration change and are cleared only when the activity really ends.
        if (isFinishing()) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        }
    }
    
    
    @Override
    public final void loadContent () {
        if (formPage == null) {
            return;
        }
        String path = formPage.path;

        Intent intent = getIntent();
        String extraPath = intent.getStringExtra("uk.co.dalnotra.reader.kodiakextrapath");
        if (extraPath != null) {
            // For ACCOUNT_DETAILS with an extra path of x/, next becomes account-details/x/;
            // buildUrl drops a trailing /mobapi/ from the endpoint before adding
            // /login-mob/?next=....
            path = path + extraPath;
        }
        
        String url = buildUrl("/login-mob/?next=" + path);
        
        String token = ReaderPrefs.getAuthToken(this);
        // A missing token ends the load here without an error dialog; the login redirect comes
        // from onResume.
        if (token == null) {
            return;
        }
        
        boolean postError = false;
        try {
            ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<String, String>("token", URLEncoder.encode(token, "utf-8")));
            params.add(new Pair<String, String>("platform", "a"));
            params.add(new Pair<String, String>("app_version", Integer.toString(getResources().getInteger(R.integer.app_version))));
            params.add(new Pair<String, String>("bear_interface_language", getString(R.string.interface_language_code)));
            String query = ApiClient.encodeParams(params);
            byte[] postData = query.getBytes();
            webView.postUrl(url, postData);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            postError = true;
        }
        
        // The dialog is raised after the failed attempt, outside the catch, and showErrorDialog
        // ignores it if an error is already showing.
        if (postError) {
            showErrorDialog(getString(R.string.kodiak_dialog_utf8_error));
        }
    }
    
    
    @Override
    public final WebViewClient createWebViewClient() {
        return new AuthenticatedWebViewClient();
    }
    
    
    /**
     * path is the value placed after next=, and titleRes becomes the error dialog title while that
     * form is open.
     */
    public enum KodiakForm {
        ACCOUNT_DETAILS ("account-details/", R.string.kodiak_dialog_title_account_details_failed),
        CHANGE_PASSWORD ("account-details/change-password/", R.string.kodiak_dialog_title_change_password_failed),
        ACTIVATION_CODE ("use-activation-code/", R.string.kodiak_dialog_title_activation_code_failed);
       
        KodiakForm (String path, int titleRes) {
            this.path = path;
            this.titleRes = titleRes;
        }
        
        public final String path;
        public final int titleRes;
    }
    
    
    public final class AuthenticatedWebViewClient extends KodiakWebViewClient {
        
        @Override
        public final boolean shouldOverrideUrlLoading (WebView view, String urlStr) {
            Uri uri = Uri.parse(urlStr);
            if ("kodiak".equals(uri.getScheme())) {
                // matchesUriPath accepts the bare name or the name followed by a query, so
                // kodiak:timeout and kodiak:timeout?x=1 both match.
                if (matchesUriPath(uri, "badauth")) {
                    showErrorDialog(getString(R.string.kodiak_dialog_message_badauth));
                    return true;
                } else if (matchesUriPath(uri, "badnext")) {
                    showErrorDialog(getString(R.string.kodiak_dialog_message_badnext));
                    return true;
                } else if (matchesUriPath(uri, "timeout")) {
                    showErrorDialog(getString(R.string.kodiak_dialog_message_timeout));
                    return true;
                } else if (matchesUriPath(uri, "assigned")) {
                    // The result is set before finish so the caller receives RESULT_ASSIGNED, and
                    // any message= value in the query is shown as a toast first.
                    setResult(LibraryActivity.RESULT_ASSIGNED);
                    showMessageFromUri(uri);
                    finish();
                    return true;
                }
            }
            // Other kodiak: links reach the base client, which handles cancel, forbidden and done
            // and reports any other name as unhandled.
            return super.shouldOverrideUrlLoading(view, urlStr);
        }
    }
}
