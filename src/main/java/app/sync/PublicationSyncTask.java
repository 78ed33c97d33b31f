package app.sync;

import android.os.AsyncTask;

import app.bridge.PublicationManifest;

/** Runs the performance store update for a given publication in the background */
public final class PublicationSyncTask extends AsyncTask<Void, Void, Boolean> {
    public final PublicationManifest publication;

    public PublicationSyncTask(PublicationManifest publication) {
        this.publication = publication;
    }

    @Override
    public final Boolean doInBackground(Void... params) {
        PerformanceStore.updatePerformancePercent(this.publication);
        return Boolean.valueOf(true);
    }
}
