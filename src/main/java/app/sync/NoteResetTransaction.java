package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public final class NoteResetTransaction implements DatabaseHolder.DatabaseTransaction {
    public final String publicationCode;

    public NoteResetTransaction(String publicationCode) {
        this.publicationCode = publicationCode;
    }

    @Override
    public boolean apply(SQLiteDatabase db) {
        // Delete the publication's rows from the related tables
        ProgressStore.deleteByPublication(db, publicationCode);
        PerformanceStore.deleteByPublication(db, publicationCode);
        SelfEvaluationDao.deleteForPublication(db, publicationCode);
        StoredTextDao.deleteForPublication(db, publicationCode);

        // Reset note row
        String query = String.format("%s = ?", "publication_code");
        ContentValues values = new ContentValues();
        values.put("note", (String) null);
        // The time is stored in epoch seconds, cast to int.
        values.put("updated", (int)(System.currentTimeMillis() / 1000));
        values.put("needs_sync", false);
        db.update("notes", values, query, new String[]{publicationCode});

        // Clear pagemarks
        String query2 = String.format("%s = ?", "publication_code");
        db.delete("pagemarks", query2, new String[]{publicationCode});

        // Reset publication row
        String query3 = String.format("%s = ?", "code");
        ContentValues values2 = new ContentValues();
        // -1 marks the progress and performance metrics as not computed, and null clears the main
        // test score.
        values2.put("performance_metric", -1);
        values2.put("progress_metric", -1);
        values2.putNull("main_test_score");
        values2.putNull("local_last_active");
        db.update("publications", values2, query3, new String[]{publicationCode});
        return true;
    }
}
