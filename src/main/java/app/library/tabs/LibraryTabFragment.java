package app.library.tabs;

import android.database.Cursor;

import androidx.annotation.NonNull;

import app.reader.CoverCache;

import uk.co.dalnotra.reader.ui.library.LibraryActivity;

/**
 * Base for library tabs: handles cover-update listening and passes loader results on to
 * subclasses.
 */
public abstract class LibraryTabFragment extends androidx.fragment.app.m_2 {

    public QueryChangeListener queryListener;

    /**
     * Replaces any earlier reference without removing it, so call once per view and pair with
     * removeQueryListener.
     */
    public final void registerQueryListener() {
        QueryChangeListener listener = new QueryChangeListener();
        queryListener = listener;
        CoverCache.listeners.add(listener);
    }

    @Override
    public void K() {
        super.K();
        removeQueryListener();
    }

    public void removeQueryListener() {
        // Null check makes repeated calls harmless.
        if (queryListener != null) {
            CoverCache.listeners.remove(queryListener);
            queryListener = null;
        }
    }

    public abstract void onQueryChanged(@NonNull String publicationCode);

    public abstract void onCursorLoaded(Cursor data);

    public abstract class LibraryLoaderCallbacks implements s0.a_2.a_3 {

        @Override
        public final void f(@NonNull t0.b_2 cursorLoader, Object data) {
            // Loaders used here return a Cursor.
            Cursor cursor = (Cursor) data;
            onCursorLoaded(cursor);
        }

        @Override
        public final void b() {
            // we do not hold a reference so nothing to do here
        }
    }

    public final class QueryChangeListener implements CoverCache.CoverListener {

        @Override
        public final void onCoverReady(@NonNull String publicationCode) {
            onQueryChanged(publicationCode);
        }
    }

    public class ActivityMessageListener implements CursorRecyclerAdapter.PublicationClickListener {

        @Override
        public final void onPublicationClick(@NonNull String publicationCode) {
            androidx.fragment.app.p_2 activity =  i();
            // Clicks do nothing when the fragment is not attached to a LibraryActivity.
            if (activity instanceof LibraryActivity) {
                ((LibraryActivity) activity).openPublicationDetails(publicationCode);
            }
        }
    }
}
