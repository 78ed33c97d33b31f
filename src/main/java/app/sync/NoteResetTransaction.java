/*
 * Returns a publication to an unstarted state while keeping its publication and note rows. The
 * progress, performance, self-evaluation, stored-text and pagemark rows tied to the code are
 * deleted. The note text is blanked and marked as not needing sync, and the publication's metrics,
 * main test score and last-active time are reset.
 */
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
        String notesWhere = String.format("%s = ?", "publication_code");
        ContentValues noteValues = new ContentValues();
        noteValues.put("note", (String) null);
        // The update time is whole seconds since the epoch, narrowed to int.
        noteValues.put("updated", (int)(System.currentTimeMillis() / 1000));
        noteValues.put("needs_sync", false);
        db.update("notes", noteValues, notesWhere, new String[]{publicationCode});

        // Clear pagemarks
        String pagemarksWhere = String.format("%s = ?", "publication_code");
        db.delete("pagemarks", pagemarksWhere, new String[]{publicationCode});

        // Reset publication row
        String publicationWhere = String.format("%s = ?", "code");
        ContentValues publicationValues = new ContentValues();
        // Both metrics are set to -1, while the two columns below are set to NULL instead.
        publicationValues.put("performance_metric", -1);
        publicationValues.put("progress_metric", -1);
        publicationValues.putNull("main_test_score");
        publicationValues.putNull("local_last_active");
        db.update("publications", publicationValues, publicationWhere, new String[]{publicationCode});
        // A code that matches no rows changes nothing, and true is still returned.
        return true;
    }
}
