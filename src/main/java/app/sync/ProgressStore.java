/*
 * Keeps per-task progress rows in the progress table and derives a publication's progress percent
 * from them. Queries come from selectQuery, so readProgress can read cursor columns by fixed
 * index. It resolves each row's page and task against the manifest and returns null for rows it
 * can't resolve. updateProgressPercent counts the resolvable completed rows against the manifest's
 * task count and writes the rounded percent to the publication row through PublicationStore.
 */
package app.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.bridge.Chapter;
import app.bridge.PublicationManifest;

public final class ProgressStore {

    /* Fields */
    public static final String[] columns = {
            "_id", "publication_code", "chapter_id", "page_id",
            "task_id", "is_completed", "is_uploaded", "created"};


    /* Type Definitions */
    public final static class ProgressRecord {
        public Chapter.TaskPage page;
        public int id;
        public boolean completed;
        public ProgressRecord(int id, Chapter.TaskPage task, int completed) {
            this.page = task;
            this.id = id;
            // completed is true only when the stored value is exactly 1.
            this.completed = completed == 1;
        }
    }

    /* Functions */
    public static void updateProgressPercent(PublicationManifest manifest) {
        // The manifest's task count is the denominator; when it is zero nothing is read or
        // written, which avoids dividing by zero and leaves the stored metric as it was.
        int numTasks = manifest.tasksById.size();

        if (numTasks > 0){
            int numCompleted = 0;
            // Only this publication's rows with is_completed = 1 are read.
            String query = String.format("%s WHERE %s = ? AND %s = 1", selectQuery(), "publication_code", "is_completed");
            Cursor cursor = getDbHelper().rawQuery(query, new String[]{manifest.publicationCode});
            try {
                while (cursor.moveToNext()) {
                    // Every completed row that parses counts. Rows whose page or task is missing
                    // return null and are skipped.
                    ProgressRecord progRecord = readProgress(manifest, cursor);
                    if (progRecord != null)
                        numCompleted++;
                }
            } finally {
                cursor.close();
            }

            // For example 3 completed of 8 tasks gives 300 / 8 = 37.5, rounded half up to 38.
            float numerator = numCompleted * 100.0F;
            float denominator = numTasks;
            double progressPercent = numerator / denominator;
            int val = (int) (progressPercent + 0.5);
            PublicationStore.Publication publication = PublicationStore.getByCode(manifest.publicationCode);
            if (publication != null) {
                // needsSave is raised only when the rounded value changes.
                if (publication.progressMetric != val){
                    publication.progressMetric = val;
                    publication.needsSave = true;
                }
                publication.saveIfDirty();
            }
        }
    }
    public static void deleteByPublication(SQLiteDatabase db, String pubCd){
        // Removes every progress row of the publication through the given handle.
        db.delete("progress", String.format("%s = ?", "publication_code"), new String[]{pubCd});
    }
    /* Convenience Functions */

    public static String selectQuery() {
        String cols = Select();
        // Strips the trailing comma Select leaves, giving "SELECT _id,...,created FROM progress".
        return String.format("SELECT %s FROM %s", cols.replaceAll(",$", ""), "progress");

    }
    public static DatabaseWriter dbHelper;
    /**
     * Created on first use and reused by the queries in this class.
     */
    public static DatabaseWriter getDbHelper(){
        if (dbHelper == null)
            dbHelper = new DatabaseWriter();
        return dbHelper;
    }
    private static String Select(){
        StringBuilder select = new StringBuilder();
        for (String col : columns) select.append(col).append(",");
        return select.toString();
    }


    /**
     * Collect single ProgressRecord from cursor. Expects rows from selectQuery() [+ CONDITIONS]
     */
    public static ProgressRecord readProgress(PublicationManifest manifest, Cursor cursor) {
        try {
            // Indices follow the columns order, so the row must come from selectQuery.
            int rowId = cursor.getInt(0);
            int epochTime = cursor.getInt(7);
            String pubCd = cursor.getString(1);
            String pageId = cursor.getString(3);
            // A null page id skips the check; a page that isn't found throws NotFoundException,
            // caught below.
            if (pageId != null)
                manifest.getPageById(pageId); // Checks that the page exists
            String taskId = cursor.getString(4);
            int isCompleted = cursor.getInt(5);
            int isUploaded = cursor.getInt(6);
            // Any of the three caught exception types turns the row into null, and callers skip
            // it.
            return new ProgressRecord(rowId, manifest.getTask(taskId), isCompleted);
        }
        catch (NullPointerException | IllegalStateException | PublicationManifest.NotFoundException e){ return null; }
    }
    public static ProgressRecord findByTask(PublicationManifest manifest, String taskId) {
        // Both values are bound as arguments.
        String condition = "publication_code" + " = ? AND " + "task_id" + " = ?";
        String query = selectQuery() + " WHERE " + condition;
        String[] args = { manifest.publicationCode, taskId };

        Cursor cursor = getDbHelper().rawQuery(query, args);
        try {
            // Only the first matching row is read; no match or an unresolvable row gives null.
            if (cursor.moveToFirst()) {
                return readProgress(manifest, cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
