/*
 * For each code in the "pubcodes" string list argument, requests a download, passing false as the
 * second argument.
 */
package app.library.tabs;

import base.BaseFragment;
import downloads.PublicationDownloadManager;

public class PublicationSyncTask extends BaseFragment {
    @Override
    public final void syncPublicationCodes() {
        // requireArguments throws when no arguments bundle is set, and a missing "pubcodes" entry
        // returns null here.
        for (final String code : requireArguments().getStringArrayList("pubcodes")) {
            PublicationDownloadManager.requestDownload(code, false);
        }
    }
}
