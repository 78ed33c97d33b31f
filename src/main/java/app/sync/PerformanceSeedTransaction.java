package app.sync;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Random;

import app.bridge.Chapter;
import app.bridge.PublicationManifest;

/** Transaction that inserts random scores for interactive or scored tasks */
public final class PerformanceSeedTransaction implements DatabaseHolder.DatabaseTransaction {
    public final PublicationManifest publication;

    public PerformanceSeedTransaction(PublicationManifest publication) {
        this.publication = publication;
    }

    /**
     * Writes random scores for about three quarters of the interactive or scored tasks.
     */
    @Override
    public boolean apply(SQLiteDatabase db) {
        Random r = new Random();
        int maxVal = 100;

        // compile an insert statement
        String command = "INSERT OR REPLACE INTO " + "performance" + " (" + TableColumns.performanceColumn(2) + ", " + TableColumns.performanceColumn(3) + ", " + TableColumns.performanceColumn(4) + ", " + TableColumns.performanceColumn(5) + ", " + TableColumns.performanceColumn(6) + ", " + TableColumns.performanceColumn(7) + ") VALUES (?, ?, ?, ?, COALESCE((SELECT " + TableColumns.performanceColumn(6) + " + 1 FROM " + "performance" + " WHERE " + TableColumns.performanceColumn(2) + " = ? AND " + TableColumns.performanceColumn(3) + " = ?), 1), ?) ";
        SQLiteStatement insertBatch = db.compileStatement(command);

        // iterate over each assessed page in the book
        for (Chapter chapter : this.publication.getChapters()) {
            for (Chapter.BlobState blobState : chapter.blobs) {
                Chapter.Quiz scoredTask = blobState.quiz;
                // ignore any non-quiz pages
                if (scoredTask == null) continue;
                // ignore tasks that are neither interactive nor scored
                if (!scoredTask.isTracked && !scoredTask.isAssessment) continue;
                // skip about one task in four
                if (r.nextInt(4) == 0) continue;
                // bind attribute values to the insert statement
                insertBatch.bindString(1, this.publication.publicationCode);
                insertBatch.bindString(2, scoredTask.id);
                // Score falls in 0..100 inclusive, on a fixed maximum of 100.
                insertBatch.bindLong(3, r.nextInt(maxVal + 1));
                insertBatch.bindLong(4, maxVal);
                // These repeat the publication and task id for the attempt count subquery.
                insertBatch.bindString(5, this.publication.publicationCode);
                insertBatch.bindString(6, scoredTask.id);
                insertBatch.bindLong(7, System.currentTimeMillis() / 1000L);
                insertBatch.executeInsert();
            }
        }
        insertBatch.close();
        return true;
    }
}
