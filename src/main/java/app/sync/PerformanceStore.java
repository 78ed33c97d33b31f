/*
 * Stores quiz attempts per publication in the performance table and turns them into publication
 * metrics. Every query is built from selectQuery, so cursor column positions follow the columns
 * array, which readPerformance and AttemptSummary read by index. summarizeAttempts reports the
 * newest attempt of one quiz. updatePerformancePercent averages the latest attempt of each
 * chapter's assessment quiz and writes the rounded average and main test score to the publication
 * row through PublicationStore. The static DatabaseWriter is created on first use and shared by
 * all queries here.
 */
package app.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.bridge.Chapter;
import app.bridge.PublicationManifest;

public final class PerformanceStore {

    /* Fields */
    public static final String[] columns = {
            "_id",
            "publication_code",
            "quiz_id",
            "score",
            "max_score",
            "unsynced_attempts",
            "updated",
            "score_needs_sync"
    };

    /* Functions */

    public static final class QuizScore {
        /**
         * One performance row as parsed by readPerformance, with its quiz resolved from the
         * manifest; updated is null when the column is NULL.
         */
        public long id;
        public String publicationCode, quizId;
        public int score, maxScore, unsyncedAttempts;
        public Integer updated;
        public Chapter.Quiz quiz;
        public boolean scoreNeedsSync;

        public QuizScore(long id, String publicationCode, String quizId, int score, int maxScore, int unsyncedAttempts, Integer updated, Chapter.Quiz quiz, boolean scoreNeedsSync) {
            this.id = id;
            this.publicationCode = publicationCode;
            this.quizId = quizId;
            this.score = score;
            this.maxScore = maxScore;
            this.unsyncedAttempts = unsyncedAttempts;
            this.updated = updated;
            this.quiz = quiz;
            this.scoreNeedsSync = scoreNeedsSync;
        }
    }

    public static final class AttemptSummary {
        public int score, maxScore, attemptCount;

        /**
         * The cursor must already sit on the newest row. attemptCount is the cursor's total row
         * count, so three attempts with the newest at 7/10 give score 7, maxScore 10, attemptCount
         * 3.
         */
        public AttemptSummary(Cursor cursor) {
            attemptCount = cursor.getCount();
            score = cursor.getInt(3);
            maxScore = cursor.getInt(4);
        }
    }

    /**
     * Get performance data for a publication's manifest quiz, newest attempt first.
     * @return the attempts summarized in an AttemptSummary, null if there are none
     */
    public static AttemptSummary summarizeAttempts(PublicationManifest manifest, String quizId){
        // The two %s become the column names, and ordering by _id descending puts the highest _id
        // first, which is the row AttemptSummary reads.
        String query = String.format(selectQuery() + " WHERE %s = ? AND %s = ?" + " ORDER BY " + DatabaseCol(1) + " DESC", "publication_code", "quiz_id");
        Cursor cursor = getDbHelper().rawQuery(query, new String[]{manifest.publicationCode, quizId});

        try{
            if (cursor.moveToFirst())
                return new AttemptSummary(cursor);
        } finally {
            // The finally block closes the cursor on both the return and the fall-through path.
            cursor.close();
        }
        return null;
    }

    /**
     * Recomputes the publication's performance metric and main test score from the latest attempt of each quiz.
     */
    public static void updatePerformancePercent(PublicationManifest manifest){

        // Read latest attempt from each quiz with an attempt
        float totalPercent = 0.0F;
        // Stays null unless the manifest's main quiz has a counted attempt whose percent lies
        // within 0 to 100.
        Integer mainTestScore = null;
        int numQuizAttempts = 0;
        for (Chapter chapter : manifest.getChapters()){
            // Chapters without an assessment quiz add nothing to the average.
            if (chapter.assessmentQuizId == null) continue;

            // DatabaseCol is 1-based, so 2 and 3 name publication_code and quiz_id, and LIMIT 1
            // keeps only the highest _id.
            String query = selectQuery() + " WHERE " + DatabaseCol(2/*publication_code*/) + " = ? AND " + DatabaseCol(3/*quiz_id*/) + " = ?" +
                    " ORDER BY " + DatabaseCol(1/*_id*/) + " DESC" + " LIMIT 1";
            Cursor cursor = getDbHelper().rawQuery(query, new String[]{manifest.publicationCode, chapter.assessmentQuizId});
            try {
                if (cursor.moveToNext()) {
                    // readPerformance also returns null when the quiz is neither assessment nor
                    // tracked or when a lookup throws, so those chapters are skipped too.
                    QuizScore quizScore = readPerformance(manifest, cursor);
                    // An attempt without a score (null) or with a maxScore of zero, which would
                    // give Infinity or NaN, is left out of the average.
                    if (quizScore == null || quizScore.maxScore == 0) continue;
                    numQuizAttempts++;
                    // For example 8 of 10 gives 80.0 and 3 of 4 gives 75.0.
                    float percent = quizScore.score * 100.0F / quizScore.maxScore;

                    // A percent outside 0 to 100 still counts toward the average but is not taken
                    // as the main score. Adding 0.5 before the cast rounds half up, so 66.67
                    // becomes 67.
                    if (chapter.assessmentQuizId.equals(manifest.mainQuizId) && 0. <= percent && percent <= 100.)
                        mainTestScore = (int) (percent + 0.5);

                    totalPercent += percent;
                }
            } finally {
                // The continue above still passes through this finally, so skipped rows close
                // their cursor too.
                cursor.close();
            }
        }

        // With no counted attempt, the stored metric and main score are left unchanged.
        if (numQuizAttempts > 0){
            // With 80.0 and 75.0 the average is 77.5, stored as 78.
            double performancePercent = totalPercent / numQuizAttempts;

            PublicationStore.Publication publication = PublicationStore.getByCode(manifest.publicationCode);
            if (publication != null) {
                int val = (int)(performancePercent + 0.5);
                // needsSave is raised only when the rounded value differs from the stored one.
                if (publication.performanceMetric != val) {
                    publication.performanceMetric = val;
                    publication.needsSave = true;
                }
                // The main score is passed even when it is null.
                publication.setMainTestScore(mainTestScore);
                publication.saveIfDirty();
            }
        }
    }

    /**
     * Expects rows from selectQuery() [+ CONDITIONS] [+ ORDER], with the columns in the order of {@link #columns}.
     */
    public static QuizScore readPerformance(PublicationManifest manifest, Cursor cursor){
        try {
            // Indices 0 to 7 follow the columns order, so the row must come from selectQuery.
            long rowId = cursor.getLong(0);
            String publicationCode = cursor.getString(1);
            String quizId = cursor.getString(2);

            int score = cursor.getInt(3);
            int maxScore = cursor.getInt(4);
            int unsyncedAttempts = cursor.getInt(5);
            Integer updated = cursor.isNull(6) ? null : cursor.getInt(6);
            boolean scoreNeedsSync = cursor.getInt(7) != 0;

            // A missing blob or quiz, a NotFoundException or a cursor IllegalStateException all
            // end in a null result through the catch below.
            Chapter.Quiz quiz = manifest.getQuizBlob(quizId).quiz;
            if (quiz == null)
                return null;
            if (!(quiz.isAssessment || quiz.isTracked))
                return null;

            return new QuizScore(rowId, publicationCode, quizId, score, maxScore, unsyncedAttempts, updated, quiz, scoreNeedsSync);
        }
        catch (NullPointerException | IllegalStateException | PublicationManifest.NotFoundException e){ return null; }
    }

    public static void deleteByPublication(SQLiteDatabase db, String pubCd){
        // Removes every performance row of the publication through the given handle, not the
        // shared DatabaseWriter.
        db.delete("performance", String.format("%s = ?", "publication_code"), new String[]{pubCd});
    }

    /* Helper Functions */

    public static DatabaseWriter dbHelper;
    /**
     * Created on first use and reused by every query in this class.
     */
    public static DatabaseWriter getDbHelper(){
        if (dbHelper == null)
            dbHelper = new DatabaseWriter();
        return dbHelper;
    }

    public static String selectQuery() {
        String cols = Select();
        // The regex strips the one trailing comma Select leaves, giving "SELECT
        // _id,...,score_needs_sync FROM performance".
        return String.format("SELECT %s FROM %s", cols.replaceAll(",$", ""), "performance");
    }

    // Column names are numbered from 1
    private static String DatabaseCol(int col) {
        // DatabaseCol(1) is "_id"; 0 or anything above 8 throws ArrayIndexOutOfBoundsException.
        return columns[col - 1];
    }

    private static String Select(){
        StringBuilder select = new StringBuilder();
        // Every column, the last included, gets a trailing comma.
        for (String col : columns) select.append(col).append(",");
        return select.toString();
    }

}
