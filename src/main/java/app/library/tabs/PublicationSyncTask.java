package app.library.tabs;

import base.BaseFragment;
import download.DownloadManager2;

public class PublicationSyncTask extends BaseFragment {
    @Override
    public final void syncPublicationCodes() {
        // Requests a non-forced download for each code in the "pubcodes" list of the arguments; a
        // missing list would throw here.
        for (final String code : q0().getStringArrayList("pubcodes")) {
            DownloadManager2.requestDownload(code, false);
        }
    }
}
