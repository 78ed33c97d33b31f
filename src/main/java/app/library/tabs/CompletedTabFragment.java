/*
 * Shows the completed publications: loader 0 queries rows whose completeness column equals 103,
 * and each loaded cursor is swapped into a CompletedPublicationAdapter. The empty-list text shows
 * only when no items are loaded. The adapter is built in the constructor with an
 * ActivityMessageListener that opens publication details, and each ready cover refreshes just its
 * own row.
 */
package app.library.tabs;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import app.sync.PublicationStore;

import uk.nimbl.hackneyvs.R;

public class CompletedTabFragment extends LibraryTabFragment {

    public CompletedPublicationAdapter adapter;

    public View emptyView;

    public CompletedTabFragment() {
        adapter = new CompletedPublicationAdapter(new ActivityMessageListener());
    }

    @Nullable
    @Override
    public final android.view.View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        android.view.View view = inflater.inflate(R.layout.library_tab_completed_fragment, container, false);
        RecyclerView recycler = view.findViewById(R.id.publication_list_recycler);
        emptyView = view.findViewById(R.id.library_tab_empty_list_text);
        recycler.setAdapter(adapter);
        registerCoverListener();
        // The factory's onLoadFinished forwards each cursor to onCursorLoaded below.
        LoaderManager.getInstance(this).initLoader(0, null, new CompletedLoaderFactory());
        return view;
    }

    @Override
    public final void onCoverLoaded(@NonNull String publicationCode) {
        adapter.notifyPublicationChanged(publicationCode);
    }

    @Override
    public final void onCursorLoaded(Cursor data) {
        adapter.swapCursor(data);
        // Checked after the swap so the empty text matches the new cursor.
        emptyView.setVisibility(adapter.getItemCount() > 0 ? android.view.View.GONE : android.view.View.VISIBLE);
    }

    public final class CompletedLoaderFactory extends LibraryLoaderCallbacks {

        @NonNull
        @Override
        public final Loader onCreateLoader(int id, Bundle args) {
            // The value is passed as a bound argument rather than written into the selection
            // string.
            return PublicationStore.queryPublications("completeness = ?", new String[] { String.valueOf(103) });
        }
    }
}
