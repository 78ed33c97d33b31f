/*
 * Registers this device with the server using an email and password, on a background thread.
 * doInBackground posts the credentials as JSON text, together with device info, platform, app
 * version, package name and device id, to register-device. It then stores the returned token and
 * user identifier, or an error message, in fields and returns a Boolean. onPostExecute reads those
 * fields and hands the outcome to a LoginTaskFragment. credentials must be a Credentials and
 * listener a LoginTaskFragment, since both are cast without checks.
 */
package api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.AppSupport;
import app.reader.AppUtils;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.ui.login.LoginTaskFragment;
import uk.nimbl.hackneyvs.R;

public final class RegisterDeviceTask extends AsyncTask {
    /**
     * Set by the failing paths in doInBackground; onPostExecute substitutes a generic message when
     * it is still null.
     */
    public String errorMessage;
    /**
     * token and userIdentifier are written on the background thread and read in onPostExecute,
     * after doInBackground has returned.
     */
    public String token = null; 
    public String userIdentifier = null; 
    public Auth credentials; 
    public RegisterListener listener;

    @Override
    public final Object doInBackground(Object[] params) {
        Context context = BearApplication.instance;

        ArrayList<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();

		postData.add(new Pair("scheme", "xp"));
		// The email and password travel as one JSON-encoded form field named credentials.
		Credentials c = (Credentials)credentials;
		JSONObject json = new JSONObject();
		try {
			json.put("email", c.email);
			json.put("password", c.password);
		} catch (JSONException e) {} 
        postData.add(new Pair("credentials", json.toString()));

		String deviceInfo = AppUtils.getDeviceInfo();
		postData.add(new Pair("device_info", deviceInfo));
		postData.add(new Pair("platform", "a"));
        String appVersion = Integer.toString(BearApplication.instance.getResources().getInteger(R.integer.app_version));
        postData.add(new Pair("app_version", appVersion));
		String appID = BearApplication.instance.getPackageName();
		postData.add(new Pair("app_id", appID));
		String deviceId = AppSupport.getDeviceId(BearApplication.instance);
		postData.add(new Pair("device_id", deviceId));

        ApiClient.ApiResponse resp;
        try {
            resp = ApiClient.postForm("register-device", postData);
        } catch (UnsupportedEncodingException e) {
            errorMessage = e.getMessage();
            if (errorMessage == null) {
                errorMessage = "Unacceptable credentials";
            }
			Log.getStackTraceString(e);
            return false;
        } catch (IOException e) {
            errorMessage = e.getMessage();
            if (errorMessage == null) {
                errorMessage = context.getString(R.string.error_reading_response);
            }
			Log.getStackTraceString(e);
            return false;
        }

		try {
			// A non-JSON body, a missing accepted flag, or an accepted response lacking token or
			// user_identifier all end with the invalid-server-response message; the content type
			// is not checked here.
			JSONObject responseJson = new JSONObject(resp.body);
			boolean accepted = responseJson.getBoolean("accepted");
			if (accepted) {
				token = responseJson.getString("token");
				userIdentifier = responseJson.getString("user_identifier");
			} else {
				// A rejection uses the server's error_msg when present, otherwise a fixed text.
				errorMessage = responseJson.optString("error_msg", "Credentials rejected");
				return false;
			}
		} catch (JSONException e) {
			errorMessage = context.getString(R.string.error_mobapi_server_invalid);
			return false;
		}
		return true;
    }

    @Override
    public final void onPostExecute(Object result) {
        // The listener is cast to LoginTaskFragment, and results are applied only while its task
        // state is LOGIN_TASK_ACTIVE, so a fragment that has moved on ignores late results.
        boolean success = ((Boolean)result).booleanValue();

        if (success) {
            LoginTaskFragment fragment = (LoginTaskFragment) listener;
            if (fragment.state == LoginTaskFragment.LOGIN_TASK_ACTIVE) {
                fragment.loginSucceeded = true;
                fragment.authToken = token;
                fragment.userIdentifier = userIdentifier;
                fragment.state = LoginTaskFragment.LOGIN_TASK_FINISHED;
                fragment.deliverResult(fragment.getActivity());
            }
        } else {
            // Falls back to a generic message when no error text was recorded.
            if (errorMessage == null) {
                errorMessage = BearApplication.instance.getString(R.string.error_fallback);
            }
            LoginTaskFragment fragment = (LoginTaskFragment) listener;
            if (fragment.state == LoginTaskFragment.LOGIN_TASK_ACTIVE) {
                fragment.errorMessage = errorMessage;
                fragment.state = LoginTaskFragment.LOGIN_TASK_FINISHED;
                fragment.deliverResult(fragment.getActivity());
            }
        }
    }
}
