/*
 * Reads the publication's stored record once, on the single background thread ReaderDataLoader
 * starts, and updates the loader's completion flags. On a first read it only records whether the
 * publication is already complete. On a later read it posts the completion notice if the
 * publication has become complete since. While completion is still unseen, it registers a new
 * CompletionListener so that later changes get checked.
 */
package uk.co.dalnotra.reader.ui.reader;

import app.sync.PublicationChangeNotifier;
import app.sync.PublicationStore;

/** Task for fetching and processing publication record status. */
public final class PublicationRecordTask implements Runnable {
    public final ReaderDataLoader loader;

    @Override
    public void run() {
        PublicationStore.Publication pubRecord =
            PublicationStore.getByCode(this.loader.publication.publicationCode);
        // With no stored record, the flags stay unchanged and no listener is registered.
        if (pubRecord != null) {
            ReaderDataLoader loader = this.loader;
            // Completeness 103 marks a completed publication.
            if (loader.hasLoadedRecord) {
                if (!loader.seenPublicationComplete && pubRecord.completeness == 103) {
                    loader.seenPublicationComplete = true;
                    loader.postPublicationComplete();
                }
            } else {
                // A publication that is already complete on the first read is marked as seen, so
                // no notice is posted for it.
                loader.seenPublicationComplete = pubRecord.completeness == 103;
                loader.hasLoadedRecord = true;
            }

            if (!loader.seenPublicationComplete) {
                // The new listener replaces whatever was stored in completionListener, and that
                // listener removes itself once completion is seen.
                loader.completionListener = loader.new CompletionListener();
                PublicationChangeNotifier.addListener(loader.publication.publicationCode,
                    loader.completionListener);
            }
        }
    }

    /** Create a new publication record task. */
    public PublicationRecordTask(ReaderDataLoader loader) {
        this.loader = loader;
    }
}
