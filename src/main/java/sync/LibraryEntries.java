package sync;

import android.text.TextUtils;

import api.PublicationSync;

import app.bridge.PublicationManifest;
import app.reader.AppUtils;
import app.reader.BookStorage;
import app.sync.NoteDeleteTransaction;
import app.sync.PublicationChangeNotifier;
import app.sync.PublicationStore;

import java.util.Objects;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * Library rows as the server's publication list makes, changes and drops them.
 */
public final class LibraryEntries {

    /** Adds a row for a publication the server newly lists; nothing is installed yet. */
    public static void create(PublicationSync.Publication p, int downloadState, int accessState) {
        // Positional arguments must match the Publication constructor order. A missing progress
        // becomes -1, a null favourite counts as false, and sync reason 201 lets later server
        // updates set the favourite.
        PublicationStore.insertPublication(new PublicationStore.Publication(
                p.code, p.title, p.subtitle, p.description,
                0, p.serverVersion, -1, downloadState,
                p.progress != null ? p.progress : -1, -1, p.purchaseId,
                null, accessState, p.longDescription,
                0, 0, 0,
                p.sortTitle, 0, false,
                0, p.lockMessage, p.completeness,
                p.favourite != null && p.favourite, 201,
                p.mainTestScore, p.downloadSize, null,
                p.lastActive, null,
                p.completedTimestamp, PublicationStore.Publication.joinTags(p.tags), 0,
                p.cpdPoints, 0));
    }

    /**
     * Copies the server's descriptive fields and reading state onto the row and marks it dirty
     * when something changed; the caller saves. Access state, lock message, purchase id and
     * server version are the caller's. A favourite changed locally and not yet synced is kept.
     */
    public static void update(PublicationStore.Publication e, PublicationSync.Publication p) {
        String tags = PublicationStore.Publication.joinTags(p.tags);
        // If any one of these fields differs, all of them are rewritten together and the row is
        // marked dirty.
        if (!TextUtils.equals(e.title, p.title) || !TextUtils.equals(e.subtitle, p.subtitle)
                || !TextUtils.equals(e.sortTitle, p.sortTitle)
                || !TextUtils.equals(e.description, p.description)
                || !TextUtils.equals(e.longDescription, p.longDescription)
                || !TextUtils.equals(e.tags, tags) || !Objects.equals(e.downloadSize, p.downloadSize)
                || !Objects.equals(e.cpdPoints, p.cpdPoints)) {
            e.title = p.title;
            e.subtitle = p.subtitle;
            // Derived and never compared, e.g. title "Care" and subtitle "Basics" give "Care
            // Basics"; with no subtitle it is just the title.
            e.displayTitle = p.subtitle != null ? p.title + " " + p.subtitle : p.title;
            e.sortTitle = p.sortTitle;
            e.description = p.description;
            e.longDescription = p.longDescription;
            e.tags = tags;
            e.downloadSize = p.downloadSize;
            e.cpdPoints = p.cpdPoints;
            e.needsSave = true;
        }
        e.setCompleteness(p.completeness);
        // A null progress from the server leaves the local value alone.
        if (p.progress != null && e.progressMetric != p.progress) {
            e.progressMetric = p.progress;
            e.needsSave = true;
        }
        // Only a score the server sends replaces the local one; null keeps it.
        if (p.mainTestScore != null) {
            e.setMainTestScore(p.mainTestScore);
        }
        e.setServerLastActive(p.lastActive);
        e.setCompletedTimestamp(p.completedTimestamp);
        // Reason 201 means no local favourite change is waiting. Any other reason, such as 203
        // after a removal, keeps the local choice.
        if (p.favourite != null && e.favouriteNeedsSyncReason == 201) {
            e.setFavourite(p.favourite);
        }
    }

    /**
     * Drops a publication the server no longer offers: its book files, its row and all its
     * reading data.
     */
    public static void remove(PublicationStore.Publication e) {
        // Status 0 means nothing is installed, so there are no book files or cached manifest to
        // drop.
        if (e.downloadStatus != 0) {
            AppUtils.deleteTree(new BookStorage(BearApplication.instance, e.code).getBookDir());
            PublicationManifest.evict(e.code);
        }
        // Observers are notified only when the transaction reports success.
        if (PublicationStore.getHelper().runTransaction(new NoteDeleteTransaction(e.code))) {
            PublicationChangeNotifier.notifyChanged(e.code);
        }
    }
}
