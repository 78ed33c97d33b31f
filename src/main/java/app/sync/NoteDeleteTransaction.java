/*
 * Removes every stored trace of one publication through the handle passed to apply: its
 * publication row, its progress, performance, self-evaluation and stored-text rows, and finally
 * its note row.
 */
package app.sync;

import android.database.sqlite.SQLiteDatabase;

public final class NoteDeleteTransaction implements DatabaseHolder.DatabaseTransaction {
    public final String publicationCode;

    public NoteDeleteTransaction(String publicationCode) {
        this.publicationCode = publicationCode;
    }

    @Override
    public boolean apply(SQLiteDatabase db) {
        // Delete the publication's rows from the related tables
        PublicationStore.deleteByCode(db, publicationCode);
        ProgressStore.deleteByPublication(db, publicationCode);
        PerformanceStore.deleteByPublication(db, publicationCode);
        SelfEvaluationDao.deleteForPublication(db, publicationCode);
        StoredTextDao.deleteForPublication(db, publicationCode);

        // Delete note row
        String query = String.format("%s = ?", "publication_code");
        // The code is bound as a query argument, not spliced into the SQL, and apply returns true
        // whatever the number of deleted rows.
        db.delete("notes", query, new String[]{publicationCode});
        return true;
    }
}
