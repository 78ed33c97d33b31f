/*
 * Adds chapter-complete and publication-complete fragments to the reader's page container. While
 * ready is false, it records each request instead of showing it.
 */
package reader.notification;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.bridge.Chapter;
import app.bridge.PublicationManifest;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.hackneyvs.R;

public final class NotificationDisplayer {
    public ReaderActivity activity;
    public PublicationManifest publication;
    public Chapter pendingChapter;
    public boolean publicationCompletePending;

    public boolean ready = false;

    public NotificationDisplayer(ReaderActivity readerActivity, PublicationManifest publication) {
        this.activity = readerActivity;
        this.publication = publication;
    }

    /**
     * Before ready, each call overwrites pendingChapter, so only the latest chapter is kept.
     * publicationCompletePending is a flag, so repeated requests collapse into one.
     */
    public final void requestChapterComplete(Chapter chapter) {
        if(ready){
            showChapterComplete(chapter);
        } else {
            pendingChapter = chapter;
        }
    }

    public final void requestPublicationComplete() {
        if(ready){
            showPublicationComplete();
        } else {
            publicationCompletePending = true;
        }
    }

    public final void showPublicationComplete() {
        Fragment fragment = new PublicationCompleteFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // This uses a plain commit, so it must be called before the activity saves its state, or
        // the fragment manager throws.
        transaction.add(R.id.reader_pages_container,
                fragment, "publication-complete");
        transaction.commit();
    }

    public final void showChapterComplete(Chapter chapter) {
        // Throws NullPointerException early if publication is null.
        publication.getClass();

        // The chapter is compared by reference with the current page's chapter. A request made
        // while no page is shown, or for a chapter the reader has already left, adds nothing.
        if (activity.currentPage != null && activity.currentPage.chapter == chapter) {
            Fragment fragment = new ChapterCompleteFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.reader_pages_container,
                    fragment, "chapter-complete");
            transaction.commit();
        }
    }
}
