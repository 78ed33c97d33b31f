/*
 * Opens the Kodiak forgot-password page with a GET whose query carries device info, platform and
 * app version, on the host given by buildUrl. Errors always use the generic title.
 */
package uk.co.dalnotra.reader.ui.kodiak;

import android.util.Pair;

import api.ApiClient;

import app.reader.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import uk.nimbl.hackneyvs.R;

public class ForgotPasswordActivity extends KodiakActivity {


    @Override
    public final int errorTitleRes () {
        return R.string.kodiak_dialog_title_generic_failure;
    }

    
    @Override
    public final boolean isFormPage (String formIdentifier) {
        // Both the form and its done page count as own forms, so reaching the done page does not
        // trigger loadContent again.
        return ("forgot-password".equals(formIdentifier) 
                || "forgot-password-done".equals(formIdentifier));
    }



    @Override
    public final void loadContent () {
        ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("device_info", AppUtils.getDeviceInfo()));
        params.add(new Pair<String, String>("platform", "a"));
        params.add(new Pair<String, String>("app_version", Integer.toString(getResources().getInteger(R.integer.app_version))));

        String query = null;
        // If encoding fails, the error dialog is shown and nothing is loaded.
        try {
            query = ApiClient.encodeParams(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            showErrorDialog(getString(R.string.kodiak_dialog_utf8_error));
            return;
        }

        String url = buildUrl("/forgot-password/?" + query);
        webView.loadUrl(url);
    }
}
