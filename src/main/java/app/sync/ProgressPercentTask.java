/*
 * Recomputes a publication's progress metric off the main thread by running
 * ProgressStore.updateProgressPercent inside an AsyncTask; the result is always true.
 */
package app.sync;

import android.os.AsyncTask;

import app.bridge.PublicationManifest;

public final class ProgressPercentTask extends AsyncTask<Void, Void, Boolean> {

    public final PublicationManifest publication;

    public ProgressPercentTask(PublicationManifest publication) {
        this.publication = publication;
    }

    @Override
    public final Boolean doInBackground(Void... voids) {
        // Update the publication's progress metric
        ProgressStore.updateProgressPercent(publication);
        return true;
    }
}
