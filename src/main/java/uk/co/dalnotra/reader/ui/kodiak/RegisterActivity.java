/*
 * Opens the Kodiak registration page with a GET carrying device info, platform, app version,
 * package name and device id. RegisterWebViewClient watches for a kodiak:register?... link. It
 * turns that link's token, user and action values into a result Intent and finishes with
 * RESULT_OK. Any link it cannot use falls through to KodiakWebViewClient. Only the register form
 * identifier counts as this activity's own form.
 */
package uk.co.dalnotra.reader.ui.kodiak;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import api.ApiClient;

import app.reader.AppSupport;
import app.reader.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.nimbl.hackneyvs.R;

public class RegisterActivity extends KodiakActivity {

    public static final int RESULT_CANCELED = Activity.RESULT_CANCELED;
    
    
    @Override
    public final int errorTitleRes () {
        return R.string.kodiak_dialog_title_register_failed;
    }
    
    
    @Override
    public final boolean isFormPage (String formIdentifier) {
        return ("register".equals(formIdentifier));
    }



    @Override
    public final void loadContent () {
        ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("device_info", AppUtils.getDeviceInfo()));
        params.add(new Pair<String, String>("platform", "a"));
        params.add(new Pair<String, String>("app_version", Integer.toString(getResources().getInteger(R.integer.app_version))));
        params.add(new Pair<String, String>("app_id", getPackageName()));
        params.add(new Pair<String, String>("device_id", AppSupport.getDeviceId(BearApplication.instance)));
        
        String query = null;
        try {
            // An encoding failure shows the register-failed dialog and skips loading.
            query = ApiClient.encodeParams(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            showErrorDialog(getString(R.string.kodiak_dialog_utf8_error));
            return;
        }

        String url = buildUrl("/register/?" + query);
        webView.loadUrl(url);
    }

    
    @Override
    public final WebViewClient createWebViewClient() {
        return new RegisterWebViewClient();
    }
    
    
    public final class RegisterWebViewClient extends KodiakWebViewClient {
        
        @Override
        public final boolean shouldOverrideUrlLoading (WebView view, String urlStr) {
            Uri uri = Uri.parse(urlStr);
            if ("kodiak".equals(uri.getScheme())) {
                String path = uri.getSchemeSpecificPart();
                // The question mark is required, so a bare kodiak:register link goes to the base
                // client and is reported as unhandled.
                if (path != null && path.startsWith("register?")) {
                    // getEncodedQuery keeps percent escapes, so splitting on & before decoding
                    // leaves an encoded & inside a value intact.
                    Intent result = processRegisterResponse(uri.getEncodedQuery());
                    // When token or user is missing the result is null, and the base client then
                    // shows the unhandled-link error because register is none of cancel, forbidden
                    // or done.
                    if (result != null) {
                        setResult(RESULT_OK, result);
                        finish();
                        return true;
                    }
                }
            }
            return super.shouldOverrideUrlLoading(view, urlStr);
        }

        
        private Intent processRegisterResponse(String responseQuery) {
            if (responseQuery == null) {
                return null;
            }
            String authToken = null;
            String username = null;
            String action = null;
            // For token=abc&user=u1 this gives token abc, user u1 and action null; a repeated key
            // keeps its last value.
            for (String param : responseQuery.split("&")) {
                try {
                    // The substring offsets 6, 5 and 7 are the lengths of the token=, user= and
                    // action= prefixes.
                    if (param.startsWith("token=")) {
                        authToken = URLDecoder.decode(param.substring(6), "utf-8");
                    }
                    if (param.startsWith("user=")) {
                        username = URLDecoder.decode(param.substring(5), "utf-8");
                    }
                    if (param.startsWith("action=")) {
                        action = URLDecoder.decode(param.substring(7), "utf-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    // Should not happen!
                    return null;
                }
            }
            if (authToken != null && username != null) {
                Intent result = new Intent();
                result.putExtra("uk.co.dalnotra.reader.token", authToken);
                result.putExtra("uk.co.dalnotra.reader.user_identifier", username);
                // action may be null here, and the extra is then stored as null.
                result.putExtra("uk.co.dalnotra.reader.action", action);
                return result;
            }
            return null;
        }
    }
}
