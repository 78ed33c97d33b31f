/*
 * Applies one note sync round to the local notes table as a DatabaseHolder transaction. apply
 * first clears needs_sync on each uploaded NoteStore.NoteRecord and remembers its id. It then
 * copies server ids from serverUpdates onto those sent notes only, and inserts or overwrites notes
 * from newNotes. The publication's note_sync_num is stored only when no incoming note was blocked
 * by a local unsynced change and syncNum is not -1. A JSON error makes apply return false.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.SparseArray;

import app.bridge.PublicationManifest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NoteSyncStep implements DatabaseHolder.DatabaseTransaction {

    public final List items;
    public final JSONArray serverUpdates;
    public final JSONArray newNotes;
    public final PublicationManifest publication;
    public final int syncNum;

    public NoteSyncStep(
            List items, JSONArray serverUpdates, JSONArray newNotes, PublicationManifest publication,
            int syncNum) {
        this.items = items;
        this.serverUpdates = serverUpdates;
        this.newNotes = newNotes;
        this.publication = publication;
        this.syncNum = syncNum;
    }

    @Override
    public final boolean apply(SQLiteDatabase db) {
        String where = String.format("%s = ?", "_id");
        // Holds the ids of the notes uploaded in this round; get returns null for any id that was
        // not sent.
        SparseArray<Boolean> sentNotes = new SparseArray<>();

        // Clear sync flag on any data that we have uploaded.
        if (this.items != null) {
            for (Object i : this.items) {
                NoteStore.NoteRecord record = (NoteStore.NoteRecord) i;
                String[] whereArgs = new String[]{String.valueOf(record.noteId)};

                ContentValues vals = new ContentValues();
                vals.put("needs_sync", 0);
                db.update("notes", vals, where, whereArgs);
                sentNotes.append(record.noteId, true);
            }
        }

        boolean rejectAll = false;
        try {

            if (this.serverUpdates != null) {
                for (int i = 0; i < this.serverUpdates.length(); ++i) {
                    JSONObject data = this.serverUpdates.getJSONObject(i);
                    int id = data.getInt("client_id");
                    int serverId = data.getInt("server_id");
                    // For example, an entry with client_id 7 and server_id 120 sets server_id on
                    // row 7 only if note 7 was among items; any other entry is skipped.
                    if (sentNotes.get(id) == null) {
                        // Update based only on notes that we sent in the first place.
                        continue;
                    }
                    String[] whereArgs = new String[]{String.valueOf(id)};

                    ContentValues vals = new ContentValues();
                    vals.put("server_id", serverId);
                    db.update("notes", vals, where, whereArgs);
                }
            }

            // Add any new data from the server.
            String protectRecent = String.format(
                    "%s = ? AND %s = ? AND %s = 0",
                    "publication_code", "server_id",
                    "needs_sync");
            if (this.newNotes != null) {
                for (int i = 0; i < this.newNotes.length(); ++i) {
                    JSONObject data = this.newNotes.getJSONObject(i);

                    ContentValues vals = new ContentValues();
                    vals.put("publication_code", this.publication.publicationCode);
                    vals.put("server_id", data.getString("server_id"));
                    if (data.isNull("content")) {
                        vals.putNull("note");
                    } else {
                        vals.put("note", data.getString("content"));
                    }
                    vals.putNull("updated");
                    vals.put("needs_sync", 0);
                    // Stores the id of the page that NoteStore.resolvePage finds for the server's
                    // page identifier.
                    vals.put("page_id", NoteStore.resolvePage(
                            this.publication, data.getString("page_id")).id);
                    // With CONFLICT_IGNORE a constraint conflict returns -1 instead of inserting.
                    // The fallback then overwrites the existing row for this publication and
                    // server id, but only while that row's needs_sync is 0.
                    long result = db.insertWithOnConflict(
                            "notes", null, vals, SQLiteDatabase.CONFLICT_IGNORE);
                    if (result == -1) {
                        int numRows = db.update("notes", vals, protectRecent, new String[]{
                                this.publication.publicationCode,
                                String.valueOf(data.getInt("server_id"))
                        });
                        // Zero rows means no row matched with needs_sync 0, for example because
                        // the local note has unsynced edits. The local row is kept, and the sync
                        // number is left unchanged.
                        if (0 == numRows) {
                            rejectAll = true;
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            return false;
        }

        // A syncNum of -1 is treated as having no sync number to store.
        if (!rejectAll && this.syncNum != -1) {
            SQLiteStatement updateStmt = db.compileStatement(String.format(
                    "UPDATE %s SET %s = ? WHERE %s = ?",
                    "publications", "note_sync_num",
                    "code"));
            updateStmt.bindLong(1, this.syncNum);
            updateStmt.bindString(2, this.publication.publicationCode);
            updateStmt.execute();
            updateStmt.close();

        }

        return true;
    }
}
