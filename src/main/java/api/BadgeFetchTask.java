/*
 * Asks the server for a badge page URL using the stored auth token, then opens it in a viewer or
 * shows an error dialog. doInBackground runs the get-badge-url POST and returns a BadgeResult,
 * which AsyncTask hands to onPostExecute on the UI thread. The listener is cast to
 * LibraryActivity.BadgeListener to reach the activity that starts the view intent or shows the
 * dialog.
 */
package api;

import static api.ApiClient.postForm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient.ApiResponse;
import app.dialogs.DialogUtils;
import app.reader.AppSupport;
import app.reader.ReaderPrefs;
import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.ui.library.LibraryActivity;
import uk.nimbl.hackneyvs.R;

public final class BadgeFetchTask extends AsyncTask<Void,Void,BadgeResult> {

  public BadgeCallback listener;

  public BadgeFetchTask(BadgeCallback listener) {
    this.listener = listener;
  }

  @Override
  protected BadgeResult doInBackground(Void... voids) {
    final Context ctx = BearApplication.instance;

    // Without a token no request is sent and the failure is returned at once.
    if (!AppSupport.hasAuthToken(ctx))
      return BadgeResult.failure(ctx.getString(R.string.error_mobapi_authentication_missing));

    String token = ReaderPrefs.getAuthToken(ctx);

    List<Pair<String,String>> params = new ArrayList<Pair<String,String>>();
    params.add(new Pair<String,String>("token", token));
    params.add(new Pair<String,String>("platform", "a"));
    // The app version comes from an integer resource and is sent as a decimal string.
    params.add(new Pair<String,String>("app_version",
        Integer.toString(ctx.getResources().getInteger(R.integer.app_version))));

    ApiResponse response;
    try {
      response = postForm("get-badge-url", params);
    } catch (IOException e) {
      String message = e.getMessage();
      return BadgeResult.failure(null != message ? message : "An unidentified error occurred");
    }

    String contentType = response.contentType;

    // Only the exact type "application/json" is parsed. A value with parameters, such as
    // "application/json; charset=utf-8", falls through to the generic server error.
    if ("application/json".equals(contentType)) {
      JSONObject document;
      try {
        document = new JSONObject(response.body);

        // The reply must hold a boolean "success", then "url" when it is true or "error_message"
        // when it is false. A missing key throws JSONException and ends in the generic error.
        if (document.getBoolean("success")) {
          Uri uri = Uri.parse(document.getString("url"));
          return new BadgeResult(true, uri, null);
        } else {
          return BadgeResult.failure(document.getString("error_message"));
        }
      } catch (JSONException jsonex) {
        jsonex.getMessage();
      }
    }

    return BadgeResult.failure(ctx.getString(R.string.error_mobapi_server_invalid));
  }

  @Override
  protected void onPostExecute(BadgeResult result) {
    // A null listener drops the result. A non-null listener must be a
    // LibraryActivity.BadgeListener, or the cast throws.
    boolean success = result.success;
    BadgeCallback l = listener;

    if (l != null) {
      if (success) {
        Uri uri = result.uri;
        ((LibraryActivity.BadgeListener) l).activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
      } else {
        String errorMessage = result.errorMessage;
        LibraryActivity activity = ((LibraryActivity.BadgeListener) l).activity;
        DialogUtils.showErrorDialog(activity, activity.getString(R.string.error_title_badges_url), errorMessage);
      }
    }
  }

  /**
   * The interface has no methods, so the data is reached through the cast in onPostExecute.
   */
  public static interface BadgeCallback {}
}
