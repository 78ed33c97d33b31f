/*
 * Starts four LoaderManager loaders for one publication (notes, pagemarks, completed progress rows
 * and quiz scores) and pushes each result into views and adapters on the host, which must be a
 * ReaderActivity. It also records which chapters, and whether the publication, are already known
 * to be complete, so that a completion notice is shown only for a change seen after the first
 * load. These flags are restored from the saved instance state before any loader starts.
 * Publication completion is first checked by PublicationRecordTask on a background thread, and
 * then by a CompletionListener on PublicationChangeNotifier until completion is seen.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.bridge.Chapter;
import app.bridge.PublicationManifest;
import app.sync.NoteStore;
import app.sync.PagemarkStore;
import app.sync.PerformanceStore;
import app.sync.ProgressStore;
import app.sync.PublicationChangeNotifier;
import app.sync.PublicationStore;

/**
 * Data loader for the reader activity.
 * <p>
 * Loads various types of data and updates the reader activity based on them.
 */
public final class ReaderDataLoader {

    /**
     * The listener most recently registered by PublicationRecordTask. It is set back to null once
     * completion is seen.
     */
    public PublicationChangeNotifier.PublicationChangeListener completionListener;
    public LoaderHost host;
    public PublicationManifest publication;

    /**
     * Condition state for which user progress has been loaded and a chapter
     * completed event fired.
     */
    public boolean hasLoadedProgress;
    /**
     * One flag per chapter, indexed by chapter index. It stays null until progress is first loaded
     * or restored.
     */
    public boolean seenChapterCompletion[];

    /**
     * Whether a first publication record read has happened. Before that, a record that is already
     * complete does not count as a new completion.
     */
    public boolean hasLoadedRecord;
    public boolean seenPublicationComplete;

    /** Create a new reader data loader. */
    public ReaderDataLoader(
        LoaderHost host, PublicationManifest publication, LoaderManager loaderManager, Bundle instanceState
    ) {
        this.host = host;
        this.publication = publication;

        // Restoring these flags stops a completion seen before the state was saved from firing
        // again. seenPublicationComplete is restored only if a record had been read.
        if (instanceState != null) {
            hasLoadedProgress = instanceState.getBoolean("has_loaded_progress");
            if (hasLoadedProgress) {
                seenChapterCompletion = instanceState.getBooleanArray("seen_chapter_completion_states");
                // A saved array whose length no longer matches the chapter count is dropped
                // together with its flag, so the next progress load counts as a first load. For
                // example, a 5-entry array against 6 chapters is discarded.
                if (seenChapterCompletion == null ||
                    seenChapterCompletion.length != publication.getChapters().size()) {
                    hasLoadedProgress = false;
                    seenChapterCompletion = null;
                }
            }

            hasLoadedRecord = instanceState.getBoolean("has_loaded_publication_record");
            if (hasLoadedRecord) {
                seenPublicationComplete = instanceState.getBoolean("seen_publication_complete");
            }
        }

        // Loader ids 0 to 3 must stay distinct within this LoaderManager, because initLoader
        // reuses an existing loader with the same id and delivers its last result to the new
        // callbacks.
        loaderManager.initLoader(0, null, new ChapterLoaderCallbacks());
        loaderManager.initLoader(1, null, new PagemarkLoaderCallbacks());
        loaderManager.initLoader(2, null, new ProgressLoaderCallbacks());
        loaderManager.initLoader(3, null, new PerformanceLoaderCallbacks());

        // Once completion has been seen, neither the record check nor a listener is needed.
        if (!seenPublicationComplete) {
            ExecutorService recordExecutor = Executors.newSingleThreadExecutor();
            recordExecutor.execute(new PublicationRecordTask(this));
            // Its thread ends once the one task has run.
            recordExecutor.shutdown();
        }
    }

    /** Callbacks made by the reader data loader. */
    public interface LoaderHost {
    }

    /** Shows the publication-complete notice on the UI thread, through the ready gate. */
    public final void postPublicationComplete() {
        // The work is moved to the UI thread because callers include PublicationRecordTask, which
        // runs on its background thread.
        final ReaderActivity activity = (ReaderActivity) host;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.completionTracker.requestPublicationComplete();
            }
        });
    }

    // -----------------------------------------------------------------------------------------
    // Publication change handling
    // -----------------------------------------------------------------------------------------

    /** Listener for publication change callbacks. */
    public final class CompletionListener implements PublicationChangeNotifier.PublicationChangeListener {
        @Override
        public void onPublicationChanged(String publicationCode) {
            // The stored record is read again for the loader's own publication code each time a
            // change is reported.
            if (!seenPublicationComplete &&
                PublicationStore.getByCode(publication.publicationCode).completeness == 103) {
                seenPublicationComplete = true;
                postPublicationComplete();
            }
            // This also runs when the flag was set elsewhere, so a listener that is still
            // registered removes itself on its next callback.
            if (seenPublicationComplete) {
                // Once the publication is complete, the completion listener can be discarded.
                PublicationChangeNotifier.removeListener(publication.publicationCode, this);
                // The field is cleared only if it still points at this listener, so a newer
                // listener assigned since then stays in place.
                if (this == completionListener) {
                    completionListener = null;
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // Loader callbacks
    // -----------------------------------------------------------------------------------------

    /** Loader callbacks for loading notes. */
    public final class ChapterLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        @Override
        public void onLoadFinished(Loader loader, Object result) {
            // Rebuilds the global notes list from scratch. For each chapter in manifest order it
            // adds a header row and then that chapter's notes, skipping chapters that have none.
            // For example, notes in chapters 0 and 2 but not 1 give header 0 and its notes, then
            // header 2 and its notes.
            NoteStore.NoteGroups data = (NoteStore.NoteGroups) result;
            ReaderActivity activity = ((ReaderActivity)host);
            activity.chapterContentsView.setNotesData(data);
            NoteListAdapter adapter = activity.globalNotesAdapter;
            // The adapter gets a fresh list, so a null result leaves the notes list empty.
            adapter.items = new ArrayList<>();
            if (data != null) {
                for (Chapter chapter : adapter.publication.getChapters()) {
                    List notes = Collections.unmodifiableList((List) data.notesByChapter.get(chapter.index));
                    if (notes.isEmpty()) {
                        continue;
                    }
                    adapter.items.add(new NoteListAdapter.NoteListItem(chapter));
                    for (NoteStore.NoteRecord note : (List<NoteStore.NoteRecord>) notes) {
                        adapter.items.add(new NoteListAdapter.NoteListItem(note));
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader loader) {
            // Nothing to do.
        }

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            // The notes loader is built for this loader's publication.
            return new NoteStore.NoteLoader(publication);
        }
    }

    /** Loader callbacks for pagemarks. */
    public final class PagemarkLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        @Override
        public void onLoadFinished(Loader loader, Object result) {
            // Same rebuild as the notes list, except that chapter headers are added only at
            // granularity 101. At 100, pagemarks are listed without headers and each row shows its
            // chapter title instead.
            PagemarkStore.PagemarkGroups data = (PagemarkStore.PagemarkGroups) result;
            ReaderActivity activity = ((ReaderActivity)host);
            activity.chapterContentsView.setPagemarksData(data);
            PagemarkListAdapter adapter = activity.globalPagemarksAdapter;
            adapter.items = new ArrayList<>();
            if (data != null) {
                for (Chapter chapter : adapter.publication.getChapters()) {
                    List pagemarks = Collections.unmodifiableList(
                        (List) data.marksByChapter.get(chapter.index));
                    if (pagemarks.isEmpty()) {
                        continue;
                    }
                    // Chapter headers are only listed with granularity 101.
                    if (adapter.displayMode == 101) {
                        adapter.items.add(new PagemarkListAdapter.PagemarkListItem(chapter));
                    }
                    for (PagemarkStore.PagemarkRecord pagemark : (List<PagemarkStore.PagemarkRecord>) pagemarks) {
                        adapter.items.add(new PagemarkListAdapter.PagemarkListItem(pagemark));
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader loader) {
            // Nothing to do.
        }

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            return new PagemarkStore.PagemarkLoader(publication);
        }
    }

    /** Loader callbacks for progress events. */
    public final class ProgressLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            // Selects only completed progress rows for this publication. The publication code is
            // bound as a query argument.
            String selection = String.format("%s = ? AND %s = 1", "publication_code", "is_completed");
            String[] selectionArgs = {publication.publicationCode};
            String query = selection != null
                ? ProgressStore.selectQuery() + " WHERE " + selection
                : ProgressStore.selectQuery();
            return ProgressStore.getDbHelper().query(query, selectionArgs);
        }

        @Override
        public void onLoadFinished(Loader loader, Object result) {
            Cursor data = (Cursor) result;
            // One counter per chapter, indexed by chapter index and starting at zero.
            List<Integer> completed = new ArrayList<>(
                Collections.nCopies(publication.getChapters().size(), Integer.valueOf(0)));
            Chapter justCompleted = null;

            // Rewinds the cursor so that a cursor delivered again is read from its first row.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                ProgressStore.ProgressRecord progress = ProgressStore.readProgress(publication, data);
                // Rows that readProgress does not turn into a record are skipped.
                if (progress == null)
                    continue;

                // Each completed progress row counts as one completed task of its chapter.
                int chapterIndex = progress.page.chapter.index;
                int chapterProgress = completed.get(chapterIndex);
                completed.set(chapterIndex, chapterProgress + 1);
            }

            // On the first load, chapters that are already complete are only recorded, so no
            // notice is shown for them.
            if (!hasLoadedProgress) {
                seenChapterCompletion = new boolean[publication.getChapters().size()];

                for (Chapter chapter : publication.getChapters()) {
                    int completedCount = completed.get(chapter.index);
                    // A chapter counts as complete when its completed count reaches its task
                    // count; for example 5 of 5 tasks qualifies, and so does 6 of 5.
                    if (completedCount >= chapter.tasks.size()) {
                        seenChapterCompletion[chapter.index] = true;
                    }
                }

                hasLoadedProgress = true;
            } else {
                // On later loads, each chapter that has newly reached its task count is marked
                // seen. If several qualify in one load, only the last one in manifest order is
                // shown.
                for (Chapter chapter : publication.getChapters()) {
                    int completedCount = completed.get(chapter.index);
                    if (completedCount >= chapter.tasks.size() &&
                        !seenChapterCompletion[chapter.index]) {
                        seenChapterCompletion[chapter.index] = true;
                        justCompleted = chapter;
                    }
                }

                if (justCompleted != null) {
                    ((ReaderActivity)host).completionTracker.showChapterComplete(justCompleted);
                }
            }

            // Both views receive the counts on every load, whether or not it is the first.
            ReaderActivity activity = ((ReaderActivity)host);
            activity.chapterContentsView.setProgressData(completed);
            activity.chapterListView.setProgressData(completed);
        }

        @Override
        public void onLoaderReset(Loader loader) {
            // Nothing to do.
        }
    }

    /** Loader callbacks for performance data. */
    public final class PerformanceLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            // Selects every performance row of this publication, with the code bound as a query
            // argument.
            String selection = String.format("%s = ?", "publication_code");
            String[] selectionArgs = {publication.publicationCode};
            String query = selection != null
                ? PerformanceStore.selectQuery() + " WHERE " + selection
                : PerformanceStore.selectQuery();
            return PerformanceStore.getDbHelper().query(query, selectionArgs);
        }

        @Override
        public void onLoadFinished(Loader loader, Object result) {
            // For each chapter, keeps the score and max score from the assessment score row with
            // the highest id. Chapters with no such row stay null.
            Cursor data = (Cursor) result;

            List<PerformanceData> chapterData =
                new ArrayList<>(Collections.nCopies(publication.getChapters().size(), (PerformanceData) null));
            // Starting at -1 means any score id above -1 wins on first sight. For example, ids 4
            // and 9 for one chapter keep the row with id 9, in whichever order they arrive.
            List<Long> highestScoreIds =
                new ArrayList<>(Collections.nCopies(publication.getChapters().size(), Long.valueOf(-1L)));

            data.moveToPosition(-1);
            while (data.moveToNext()) {
                PerformanceStore.QuizScore score = PerformanceStore.readPerformance(publication, data);
                // Null records and scores from quizzes that are not assessments are ignored.
                if (score == null || !score.quiz.isAssessment) {
                    continue;
                }

                int chapterIndex = -1;
                // Find the chapter associated with the score and its quizId.
                for (Chapter ch : publication.getChapters()) {
                    // A quiz is matched to a chapter by comparing its quizId with the chapter's
                    // assessment quiz id; scores that match no chapter are skipped.
                    if (score.quizId.equals(ch.assessmentQuizId)) {
                        chapterIndex = ch.index;
                        break;
                    }
                }

                if (chapterIndex != -1) {
                    // Keep the score with the highest id for each chapter.
                    if (score.id > highestScoreIds.get(chapterIndex)) {
                        highestScoreIds.set(chapterIndex, score.id);
                        PerformanceData pd = new PerformanceData();
                        pd.maxScore = score.maxScore;
                        pd.score = score.score;
                        chapterData.set(chapterIndex, pd);
                    }
                }
            }

            ((ReaderActivity) host).chapterContentsView.setPerformanceData(chapterData);
        }

        @Override
        public void onLoaderReset(Loader loader) {
            // Nothing to do.
        }
    }

    /** Quiz performance data of a chapter. */
    public final class PerformanceData {
        /**
         * Both values stay zero unless set from a score row.
         */
        public int maxScore = 0;
        public int score = 0;
    }
}
