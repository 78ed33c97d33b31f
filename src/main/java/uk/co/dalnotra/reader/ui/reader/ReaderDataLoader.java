package uk.co.dalnotra.reader.ui.reader;

import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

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

    public PublicationChangeNotifier.PublicationChangeListener completionListener;
    public LoaderHost host;
    public PublicationManifest publication;

    /**
     * Condition state for which user progress has been loaded and a chapter
     * completed event fired.
     */
    public boolean hasLoadedProgress;
    /**
     * Indexed by chapter index, and its length must equal the chapter count; a restored array of
     * another length is discarded.
     */
    public boolean seenChapterCompletion[];

    public boolean hasLoadedRecord;
    /**
     * Restored from saved state so a rotation doesn't repeat the completion message.
     */
    public boolean seenPublicationComplete;

    /** Create a new reader data loader. */
    public ReaderDataLoader(
        LoaderHost host, PublicationManifest publication, s0.a_2 loaderManager, Bundle instanceState
    ) {
        this.host = host;
        this.publication = publication;

        if (instanceState != null) {
            hasLoadedProgress = instanceState.getBoolean("has_loaded_progress");
            if (hasLoadedProgress) {
                seenChapterCompletion = instanceState.getBooleanArray("seen_chapter_completion_states");
                // A mismatched or missing array forces progress to be treated as a fresh first
                // load.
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

        // Loader ids 0 to 3 must stay distinct because each is bound to its own callbacks.
        loaderManager.c(0, new ChapterLoaderCallbacks());
        loaderManager.c(1, new PagemarkLoaderCallbacks());
        loaderManager.c(2, new ProgressLoaderCallbacks());
        loaderManager.c(3, new PerformanceLoaderCallbacks());

        // Once completion has been seen, the record never needs fetching again.
        if (!seenPublicationComplete) {
            Executors.newSingleThreadExecutor().execute(new PublicationRecordTask(this));
        }
    }

    /** Callbacks made by the reader data loader. */
    public interface LoaderHost {
    }

    // -----------------------------------------------------------------------------------------
    // Publication change handling
    // -----------------------------------------------------------------------------------------

    /** Listener for publication change callbacks. */
    public final class CompletionListener implements PublicationChangeNotifier.PublicationChangeListener {
        @Override
        public void onPublicationChanged(String publicationCode) {
            if (!seenPublicationComplete &&
                PublicationStore.getByCode(publication.publicationCode).completeness == 103) {
                seenPublicationComplete = true;
                ((ReaderActivity) host).completionTracker.showPublicationComplete();
            }
            if (seenPublicationComplete) {
                // Once the publication is complete, the completion listener can be discarded.
                PublicationChangeNotifier.removeListener(publication.publicationCode, this);
                // The field is cleared only if it still refers to this listener, since a newer one
                // may have replaced it.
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
    public final class ChapterLoaderCallbacks implements s0.a_2.a_3 {
        @Override
        public void f(t0.b_2 loader, Object result) {
            NoteStore.NoteGroups data = (NoteStore.NoteGroups) result;
            ReaderActivity activity = ((ReaderActivity)host);
            activity.chapterContentsView.setNotesData(data);
            NoteListAdapter adapter = activity.globalNotesAdapter;
            // A new list is assigned instead of clearing the old one, and with null data the list
            // stays empty.
            adapter.items = new ArrayList<>();
            if (data != null) {
                for (Chapter chapter : adapter.publication.getChapters()) {
                    // This assumes rows has an entry for every chapter index, because a missing
                    // entry would fail here.
                    List notes = Collections.unmodifiableList((List) data.rows.get(chapter.index));
                    // Chapters without notes get no header row.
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
        public void b() {
            // Nothing to do.
        }

        @Override
        public t0.b_2 d(int id) {
            return new NoteStore.NoteLoader(publication);
        }
    }

    /** Loader callbacks for pagemarks. */
    public final class PagemarkLoaderCallbacks implements s0.a_2.a_3 {
        @Override
        public void f(t0.b_2 loader, Object result) {
            PagemarkStore.PagemarkGroups data = (PagemarkStore.PagemarkGroups) result;
            ReaderActivity activity = ((ReaderActivity)host);
            activity.chapterContentsView.setPagemarksData(data);
            PagemarkListAdapter adapter = activity.globalPagemarksAdapter;
            adapter.items = new ArrayList<>();
            if (data != null) {
                for (Chapter chapter : adapter.publication.getChapters()) {
                    List pagemarks = Collections.unmodifiableList(
                        (List) data.marksByPage.get(chapter.index));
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
        public void b() {
            // Nothing to do.
        }

        @Override
        public t0.b_2 d(int id) {
            return new PagemarkStore.PagemarkLoader(publication);
        }
    }

    /** Loader callbacks for progress events. */
    public final class ProgressLoaderCallbacks implements s0.a_2.a_3 {
        @Override
        public t0.b_2 d(int id) {
            String selection = String.format("%s = ?", "publication_code");
            String[] selectionArgs = {publication.publicationCode};
            // selection is never null here, so the WHERE clause is always added.
            String query = selection != null
                ? ProgressStore.baseQuery() + " WHERE " + selection
                : ProgressStore.baseQuery();
            return ProgressStore.getDatabase().createLoader(query, selectionArgs);
        }

        @Override
        public void f(t0.b_2 loader, Object result) {
            Cursor data = (Cursor) result;
            List<Integer> completed = new ArrayList<>(
                Collections.nCopies(publication.getChapters().size(), Integer.valueOf(0)));
            Chapter justCompleted = null;

            // Rewinding to -1 lets the same cursor be re-read from the start on each delivery.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                ProgressStore.ProgressRecord progress = ProgressStore.readProgress(publication, data);
                if (progress == null)
                    continue;

                // Each progress row counts as one completed page of its chapter.
                int chapterIndex = progress.page.chapterInfo.index;
                int chapterProgress = completed.get(chapterIndex);
                completed.set(chapterIndex, chapterProgress + 1);
            }

            // The first load only records the chapters that are already complete, so no message is
            // shown for them.
            if (!hasLoadedProgress) {
                seenChapterCompletion = new boolean[publication.getChapters().size()];

                for (Chapter chapter : publication.getChapters()) {
                    int completedCount = completed.get(chapter.index);
                    // A chapter counts as complete when its completed count reaches its page
                    // count; for example 5 of 5 pages qualifies, and so does 6 of 5.
                    if (completedCount >= chapter.pages.size()) {
                        seenChapterCompletion[chapter.index] = true;
                    }
                }

                hasLoadedProgress = true;
            } else {
                for (Chapter chapter : publication.getChapters()) {
                    int completedCount = completed.get(chapter.index);
                    if (completedCount >= chapter.pages.size() &&
                        !seenChapterCompletion[chapter.index]) {
                        seenChapterCompletion[chapter.index] = true;
                        // When several chapters complete in one delivery, only the last one in
                        // list order is announced, but all of them are marked as seen.
                        justCompleted = chapter;
                    }
                }

                if (justCompleted != null) {
                    ((ReaderActivity)host).completionTracker.showChapterComplete(justCompleted);
                }
            }

            ReaderActivity activity = ((ReaderActivity)host);
            activity.chapterContentsView.setProgressData(completed);
            activity.chapterListView.setProgressData(completed);
        }

        @Override
        public void b() {
            // Nothing to do.
        }
    }

    /** Loader callbacks for performance data. */
    public final class PerformanceLoaderCallbacks implements s0.a_2.a_3 {
        @Override
        public t0.b_2 d(int id) {
            String selection = String.format("%s = ?", "publication_code");
            String[] selectionArgs = {publication.publicationCode};
            String query = selection != null
                ? PerformanceStore.baseQuery() + " WHERE " + selection
                : PerformanceStore.baseQuery();
            return PerformanceStore.getDatabase().createLoader(query, selectionArgs);
        }

        @Override
        public void f(t0.b_2 loader, Object result) {
            Cursor data = (Cursor) result;
            LoaderHost loaderHost = host;

            List<PerformanceData> chapterData =
                new ArrayList<>(Collections.nCopies(publication.getChapters().size(), (PerformanceData) null));
            List<Long> dataFromQuiz =
                new ArrayList<>(Collections.nCopies(publication.getChapters().size(), Long.valueOf(-1L)));

            data.moveToPosition(-1);
            while (data.moveToNext()) {
                PerformanceStore.QuizScore score = PerformanceStore.readPerformance(publication, data);
                if (score == null || !score.quiz.graded) {
                    continue;
                }

                int chapterIndex = -1;
                // Find the chapter associated with the score and its quizId.
                for (Chapter ch : publication.getChapters()) {
                    // A quiz is matched to a chapter by comparing its quizId with the chapter id;
                    // scores that match no chapter are skipped.
                    if (score.quizId.equals(ch.id)) {
                        chapterIndex = ch.index;
                        break;
                    }
                }

                if (chapterIndex != -1) {
                    // Keep the score with the highest id for each chapter.
                    if (score.id > dataFromQuiz.get(chapterIndex)) {
                        dataFromQuiz.set(chapterIndex, score.id);
                        PerformanceData pd = new PerformanceData();
                        // Note the field mapping: completedCount holds maxScore and totalCount
                        // holds score.
                        pd.completedCount = score.maxScore;
                        pd.totalCount = score.score;
                        chapterData.set(chapterIndex, pd);
                    }
                }
            }

            ((ReaderActivity) loaderHost).chapterContentsView.setPerformanceData(chapterData);
        }

        @Override
        public void b() {
            // Nothing to do.
        }
    }

    /** Quiz performance data of a chapter. */
    public final class PerformanceData {
        public int completedCount = 0;
        public int totalCount = 0;
    }
}
