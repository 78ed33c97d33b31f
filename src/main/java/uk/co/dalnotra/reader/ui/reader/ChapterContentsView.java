/*
 * Shows a sidebar panel for one chapter: its title, a task-progress bar with a percentage, an
 * optional assessment score, a list of the chapter's chunks with pagemarks and one highlighted
 * row, and the chapter's notes. onFinishInflate inflates the layout and finds every child view
 * that the other methods write to, so it must run before any binding or data setter. This class
 * never assigns chunkAdapter or noteAdapter, so both must be set from outside before use.
 * bindChapter redraws everything for a new chapter, while each data setter stores its data and
 * redraws only its own part. Progress, performance and notes are all looked up by the bound
 * chapter's index.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.bridge.Chapter;
import app.bridge.PublicationManifest;
import app.sync.NoteStore;
import app.sync.PagemarkStore;

import uk.nimbl.hackneyvs.R;

public class ChapterContentsView extends FrameLayout {
    /**
     * Marker interface with no methods; the close button casts whatever listener is set to
     * SidebarView.
     */
    public interface OnFinishListener {}

    public PublicationManifest publication;

    public Chapter boundChapter;

    /**
     * Completed-task counts indexed by chapter index; while null, updateProgress keeps the bar and
     * number invisible.
     */
    public List<Integer> progressData;
    /**
     * Score data indexed by chapter index; a null entry for a chapter is shown as "--" with an
     * empty bar.
     */
    public List<ReaderDataLoader.PerformanceData> performanceData;
    public NoteStore.NoteGroups notesData;

    public TextView chapterTitle;
    public TextView progressNumber;
    public TextView performanceNumber;

    public ProgressBar progressBar;
    public ProgressBar performanceBar;

    public View progressContainer;
    public View progressDivider;

    public View performanceView;
    public View performanceSpacerOne;
    public View performanceSpacerTwo;
    public View metricsSpacer;

    public RecyclerView chunkList;
    /**
     * Copied from the publication at construction and read once in onFinishInflate, so changing it
     * later neither shows nor hides the chunk list.
     */
    public int displayMode;
    public ChapterContentsAdapter chunkAdapter;

    public RecyclerView noteList;
    public NotesListAdapter noteAdapter;

    public OnFinishListener finishListener;

    public ChapterContentsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        publication = PublicationManifest.forContext(context);
        displayMode = publication.contentsGranularity;
    }

    public void setOnFinishListener(OnFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    public final void bindChapter(Chapter chapter) {
        // Compared by reference, so rebinding the same chapter object redraws nothing and keeps
        // the current highlight.
        if (chapter == boundChapter)
            return;

        boundChapter = chapter;

        chapterTitle.setText(chapter.title);

        updateProgress();
        updatePerformance();

        // in this mode the chunk list is filled with the chapter's chunks
        if (displayMode == 101) {
            chunkAdapter.items = chapter.chunks;
            // Clears the highlight because the old position would point into the previous
            // chapter's rows.
            chunkAdapter.highlightedPosition = -1;
            chunkAdapter.notifyDataSetChanged();
        }

        // Notes refresh in every display mode, unlike the chunk list.
        refreshNotes();
    }

    public Chapter getBoundChapter() {
        return boundChapter;
    }

    public void setProgressData(List<Integer> progressData) {
        this.progressData = progressData;

        // Data may arrive before any chapter is bound; it is kept and used by the next
        // bindChapter, since updateProgress reads boundChapter without a null check.
        if (boundChapter != null) {
            updateProgress();
        }
    }

    public void setPerformanceData(List<ReaderDataLoader.PerformanceData> performanceData) {
        this.performanceData = performanceData;

        if (boundChapter != null) {
            updatePerformance();
        }
    }

    public void setPagemarksData(PagemarkStore.PagemarkGroups pagemarks) {
        // Pagemarks go straight into the adapter rather than a field, and every row redraws
        // because any chunk may carry one.
        chunkAdapter.pagemarkLookup = pagemarks;
        chunkAdapter.notifyDataSetChanged();
    }

    public void setNotesData(NoteStore.NoteGroups notes) {
        this.notesData = notes;
        refreshNotes();
    }

    public void setHighlightedChunk(Chapter.ChapterChunk chunk) {
        final ChapterContentsAdapter adapter = chunkAdapter;

        // only highlight a chunk that is in the adapter; chunk.index counts across the whole
        // publication, so the row is found by identity
        final int position = chunk == null ? -1 : adapter.items.indexOf(chunk);

        // Only the old and new rows are redrawn: moving the highlight from row 2 to row 5 notifies
        // rows 2 and 5, and a null or missing chunk gives -1, which just clears the old row.
        final int previous = adapter.highlightedPosition;

        if (position != previous) {
            if (previous >= 0) {
                adapter.notifyItemChanged(previous);
            }

            adapter.highlightedPosition = position;

            if (position >= 0) {
                adapter.notifyItemChanged(position);
            }
        }
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();

        final Context context = getContext();

        // Attaching to this view makes the layout's children its own, so the findViewById calls
        // below search this inflated layout.
        LayoutInflater.from(context).inflate(
                R.layout.reader_chapter_contents_view,
                this,
                true
        );

        chapterTitle = findViewById(
                R.id.reader_chapter_contents_chapter_title
        );

        progressNumber = findViewById(
                R.id.reader_chapter_contents_progress_number
        );
        performanceNumber = findViewById(
                R.id.reader_chapter_contents_performance_number
        );

        progressBar = findViewById(
                R.id.reader_chapter_contents_progress_bar
        );
        performanceBar = findViewById(
                R.id.reader_chapter_contents_performance_bar
        );

        performanceView = findViewById(
                R.id.reader_chapter_contents_performance
        );

        performanceSpacerOne = findViewById(
                R.id.reader_chapter_contents_performance_substitute_spacer_1
        );
        performanceSpacerTwo = findViewById(
                R.id.reader_chapter_contents_performance_substitute_spacer_2
        );

        metricsSpacer = findViewById(
                R.id.reader_chapter_contents_metrics_inner_spacer
        );

        progressContainer =
                findViewById(R.id.reader_chapter_contents_performance_and_progress);

        progressDivider =
                findViewById(R.id.reader_chapter_contents_performance_and_progress_divider);

        chunkList = findViewById(R.id.reader_chapter_contents_chunk_list);

        chunkList.setLayoutManager(new LinearLayoutManager(getContext()));
        // No item animator, so notifyItemChanged calls when moving the highlight redraw without a change
        // animation.
        chunkList.setItemAnimator(null);

        chunkList.setNestedScrollingEnabled(false);

        // in this mode there is no chunk list
        if (displayMode == 100) {
            chunkList.setVisibility(View.GONE);

            findViewById(
                    R.id.reader_chapter_contents_chunk_list_divider
            ).setVisibility(View.GONE);
        }

        noteList = findViewById(R.id.reader_chapter_contents_note_list);

        noteList.setLayoutManager(new LinearLayoutManager(getContext()));
        noteList.setNestedScrollingEnabled(false);

        // The same note-list panel is closed by switching the sidebar back to the chapter list.
        findViewById(R.id.reader_chapter_contents_note_list_close_button).
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A listener that is not a SidebarView throws ClassCastException here;
                        // with no listener set, the button does nothing.
                        if (finishListener != null) {
                            ((SidebarView) finishListener).showChapterList();
                        }
                    }
                });
    }

    public final void refreshNotes() {
        // With no bound chapter or no note data the adapter gets an empty list; otherwise it gets
        // a read-only view of the chapter's note group.
        final List notes =
                (boundChapter != null && notesData != null)
                        ? Collections.unmodifiableList((List) notesData.notesByChapter.get(boundChapter.index))
                        : null;

        noteAdapter.notes = notes == null ? new ArrayList<>() : notes;
        noteAdapter.notifyDataSetChanged();
    }

    /**
     * A chapter with no tasks hides the whole metrics row and divider, which also avoids dividing
     * by zero in formatPercent. progressData is indexed by chapter index and must hold an entry
     * for it.
     */
    public final void updateProgress() {
        final int total = boundChapter.tasks.size();

        if (total == 0) {
            progressContainer.setVisibility(View.GONE);
            progressDivider.setVisibility(View.GONE);

            return;
        }

        final List<Integer> data = progressData;

        // INVISIBLE rather than GONE keeps the space for the bar and number until the data
        // arrives.
        if (data == null) {
            progressBar.setVisibility(View.INVISIBLE);
            progressNumber.setVisibility(View.INVISIBLE);

            return;
        }

        // The list must hold an entry at the chapter's index, or get throws.
        final int count = data.get(
                boundChapter.index
        );

        // Max is the task total and progress the count read, e.g. 3 of 8 tasks gives a bar at
        // 3/8 and the text "38".
        progressBar.setMax(total);
        progressBar.setProgress(count);

        progressNumber.setText(
                formatPercent(
                        total,
                        count
                )
        );

        progressBar.setVisibility(View.VISIBLE);
        progressNumber.setVisibility(View.VISIBLE);

        progressContainer.setVisibility(View.VISIBLE);
        progressDivider.setVisibility(View.VISIBLE);

    }

    /**
     * Without an assessmentQuizId the metrics block is swapped for two spacers so the layout keeps its
     * balance; with one, the inner spacer separates progress from performance.
     */
    public final void updatePerformance() {
        // A chapter without a quiz uses GONE, so the score block takes no space and the spacers
        // fill in for it.
        if (boundChapter.assessmentQuizId == null) {
            performanceView.setVisibility(View.GONE);

            performanceSpacerOne.setVisibility(View.VISIBLE);
            performanceSpacerTwo.setVisibility(View.VISIBLE);
            metricsSpacer.setVisibility(View.GONE);

            return;
        }

        performanceView.setVisibility(View.VISIBLE);

        performanceSpacerOne.setVisibility(View.GONE);
        performanceSpacerTwo.setVisibility(View.GONE);
        metricsSpacer.setVisibility(View.VISIBLE);

        // As with progress, missing data keeps the block's space but hides its contents.
        if (performanceData == null) {
            performanceBar.setVisibility(View.INVISIBLE);
            performanceNumber.setVisibility(View.INVISIBLE);

            return;
        }

        final ReaderDataLoader.PerformanceData data = performanceData.get(
                boundChapter.index
        );

        if (data == null) {
            // A max of 1 with progress 0 draws an empty bar for a chapter that has no score yet.
            performanceBar.setMax(1);
            performanceBar.setProgress(0);

            performanceNumber.setText("--");
        } else {
            performanceBar.setMax(data.maxScore);
            performanceBar.setProgress(data.score);

            performanceNumber.setText(
                    formatPercent(
                            data.maxScore,
                            data.score
                    )
            );
        }

        performanceBar.setVisibility(View.VISIBLE);
        performanceNumber.setVisibility(View.VISIBLE);
    }

    /**
     * Math.rint rounds an exact half to the even neighbour: 1 of 8 is 12.5 and gives "12", while 3
     * of 8 is 37.5 and gives "38".
     */
    public final String formatPercent(int total, int count) {
        return String.valueOf(
                (int) Math.rint(count * 100d / total)
        );
    }
}
