/*
 * Sends a form post to the report-installed-version endpoint from a background thread. The post
 * carries the stored auth token, platform "a", the app version resource, and the publication code
 * and version. ReportTask keeps the code and version passed to its constructor. doInBackground
 * returns false when no token is stored or the post throws IOException, and true once postForm
 * returns.
 */
package api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.reader.AppSupport;
import app.reader.ReaderPrefs;
import uk.co.dalnotra.reader.core.BearApplication;
import uk.nimbl.hackneyvs.R;

/**
 * Tells the server which version of a publication is installed, after the soft-reset cleanup
 * kept a book found on the device. The reply is not used.
 */
public final class VersionReporter {

    public static final class ReportTask extends AsyncTask<Void, Void, Boolean> {
        public final String publicationCode;
        public final int installedVersion;

        public ReportTask(String publicationCode, int installedVersion) {
            this.publicationCode = publicationCode;
            this.installedVersion = installedVersion;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Context context = BearApplication.instance;
            // Checked first, so no request is built or sent without a token.
            if (!AppSupport.hasAuthToken(context)) {
                return false;
            }
            List<Pair<String, String>> fields = new ArrayList<>();
            fields.add(new Pair<>("token", ReaderPrefs.getAuthToken(context)));
            fields.add(new Pair<>("platform", "a"));
            fields.add(new Pair<>("app_version",
                    Integer.toString(context.getResources().getInteger(R.integer.app_version))));
            fields.add(new Pair<>("publication_code", publicationCode));
            fields.add(new Pair<>("publication_version", Integer.toString(installedVersion)));
            // Only IOException is caught; any other exception from postForm escapes the task.
            try {
                ApiClient.postForm("report-installed-version", fields);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }
}
