/*
 * Vertical chapter list; setAdapter keeps a typed reference so that setProgressData can hand
 * per-chapter completion counts to the adapter and redraw every row.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ChapterListView extends RecyclerView {
    public ChapterListAdapter chapterAdapter;

    public ChapterListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * Overloads rather than overrides RecyclerView.setAdapter, so the typed reference is stored
     * only when a ChapterListAdapter-typed argument is passed.
     */
    public void setAdapter(ChapterListAdapter adapter) {
        super.setAdapter(adapter);

        chapterAdapter = adapter;
    }

    public void setProgressData(List<Integer> progress) {
        chapterAdapter.completionCounts = progress;
        chapterAdapter.notifyDataSetChanged();
    }
}
