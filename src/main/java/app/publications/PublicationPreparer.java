package app.publications;

import app.sync.PublicationStore;

/**
 * First step of a download: marks the publication as waiting for its download URL.
 */
public final class PublicationPreparer {
    /**
     * Not installed (0) becomes 4, update available (5) becomes 8; any other status is left as it
     * is.
     */
    public static void prepare(String publicationCode) {
        PublicationStore.Publication pub = PublicationStore.getByCode(publicationCode);
        // An unknown code changes nothing.
        if (pub == null) {
            return;
        }
        if (pub.downloadStatus == 0) {
            pub.downloadStatus = 4;
        } else if (pub.downloadStatus == 5) {
            pub.downloadStatus = 8;
        } else {
            // Any other status is left alone and nothing is written.
            return;
        }
        // Only a changed row is saved.
        PublicationStore.updatePublication(pub);
    }
}
