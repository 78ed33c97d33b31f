/*
 * Base for library tabs, linking each tab to the shared cover cache and to a publication loader.
 * Subclasses call registerCoverListener when creating their view, and the base removes that
 * listener in onDestroyView. LibraryLoaderCallbacks hands each loaded cursor to onCursorLoaded,
 * and QueryChangeListener hands each ready cover code to onCoverLoaded. ActivityMessageListener
 * opens publication details when the host is a LibraryActivity.
 */
package app.library.tabs;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.reader.CoverCache;

import uk.co.dalnotra.reader.ui.library.LibraryActivity;

public abstract class LibraryTabFragment extends Fragment {

    public QueryChangeListener coverListener;

    /**
     * Replaces any earlier reference without removing it, so call once per view and pair with
     * removeCoverListener.
     */
    public final void registerCoverListener() {
        QueryChangeListener listener = new QueryChangeListener();
        coverListener = listener;
        CoverCache.listeners.add(listener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeCoverListener();
    }

    /**
     * Nulls the reference after removal, so a second call does nothing.
     */
    public void removeCoverListener() {
        if (coverListener != null) {
            CoverCache.listeners.remove(coverListener);
            coverListener = null;
        }
    }

    public abstract void onCoverLoaded(@NonNull String publicationCode);

    public abstract void onCursorLoaded(Cursor data);

    public abstract class LibraryLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        @Override
        public final void onLoadFinished(@NonNull Loader cursorLoader, Object data) {
            // The loaded data is cast to Cursor, so onCreateLoader must return a loader yielding
            // cursors.
            onCursorLoaded((Cursor) data);
        }

        @Override
        public final void onLoaderReset(@NonNull Loader cursorLoader) {
            // we do not hold a reference so nothing to do here
        }
    }

    public final class QueryChangeListener implements CoverCache.CoverListener {

        @Override
        public final void onCoverReady(@NonNull String publicationCode) {
            // Every ready cover is passed on, including codes this tab does not list.
            onCoverLoaded(publicationCode);
        }
    }

    public class ActivityMessageListener implements BasePublicationAdapter.AdapterListener {

        @Override
        public final void onPublicationClick(@NonNull String publicationCode) {
            androidx.fragment.app.FragmentActivity activity =  getActivity();
            // Outside LibraryActivity the click is ignored.
            if (activity instanceof LibraryActivity) {
                ((LibraryActivity) activity).openPublicationDetails(publicationCode);
            }
        }
    }
}
