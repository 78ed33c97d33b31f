/*
 * Shows the My Courses list as a recycler backed by a PublicationAdapter, with a text shown when
 * the list is empty. A loader with id 0 runs the publication query built in
 * PublicationsLoaderCallbacks. Each cursor passed to onCursorLoaded replaces the adapter's items,
 * and each loaded cover redraws only the item with that code.
 */
package app.library.tabs;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import app.sync.PublicationStore;
import app.sync.TableColumns;

import uk.nimbl.hackneyvs.R;

/**
 * Fragment for the My Courses tab in the Library section.
 */
public class MyCoursesFragment extends LibraryTabFragment
{
    public View emptyText;
    public PublicationAdapter adapter = new PublicationAdapter(new ActivityMessageListener());

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.library_tab_my_courses_fragment, container, false);
        RecyclerView list = v.findViewById(R.id.publication_list_recycler);
        emptyText = v.findViewById(R.id.library_tab_empty_list_text);
        list.setAdapter(adapter);
        // Registered before the loader starts, so a cover arriving early is not lost.
        registerCoverListener();
        LoaderManager.getInstance(this).initLoader(0, null, new PublicationsLoaderCallbacks());
        return v;
    }

    @Override
    public final void onCoverLoaded(String publicationCode)
    {
        adapter.notifyPublicationChanged(publicationCode);
    }

    @Override
    public final void onCursorLoaded(Cursor data)
    {
        adapter.swapCursor(data);
        // The empty text follows the adapter's count, not the cursor's row count, so rows that
        // fail to parse still leave it visible.
        emptyText.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    public final class PublicationsLoaderCallbacks extends LibraryLoaderCallbacks
    {
        @Override
        public Loader onCreateLoader(int id, Bundle bundle)
        {
            // Selects rows whose completeness differs from the bound argument and whose
            // publication column at index 25 equals 1; the compared value is passed as a bound
            // argument, not written into the SQL text.
            String sql = "completeness != ? and " + TableColumns.publicationColumn(25) + " = 1";
            String [] args = { String.valueOf(103) };
            return PublicationStore.queryPublications(sql, args);
        }
    }
}
