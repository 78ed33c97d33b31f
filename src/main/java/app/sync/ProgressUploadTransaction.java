/*
 * Records the outcome of a progress upload in one pass over the given database. It marks the
 * listed progress rows uploaded and stores the publication's progress sync number unless that
 * number is -1. It then inserts the server's task list as uploaded rows, skipping ones that
 * conflict with existing rows. A malformed task entry makes apply return false.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge.PublicationManifest;

public final class ProgressUploadTransaction implements DatabaseHolder.DatabaseTransaction {

    public final PublicationManifest publication;
    public final List<ProgressStore.ProgressRecord> records;
    /**
     * -1 means the sync number column is left untouched.
     */
    public final int publicationSyncNum;
    public final JSONArray tasks;

    public ProgressUploadTransaction(List<ProgressStore.ProgressRecord> records, int publicationSyncNum, PublicationManifest publication, JSONArray tasks) {
        this.records = records;
        this.publicationSyncNum = publicationSyncNum;
        this.publication = publication;
        this.tasks = tasks;
    }

    @Override
    public boolean apply(SQLiteDatabase db) {

        // Mark progress records uploaded
        String where = String.format("%s = ?", "_id");
        // A null list skips the marking step.
        if (records != null) {
            for (ProgressStore.ProgressRecord record : records) {
                // Each record is matched by its row _id, and only is_uploaded changes.
                String[] whereargs = {String.valueOf(record.id)};
                ContentValues values = new ContentValues();
                values.put("is_uploaded", 1);
                db.update("progress", values, where, whereargs);
            }
        }

        // Store the publication's progress sync number
        if (publicationSyncNum != -1) {
            String query = String.format("UPDATE %s SET %s = ? WHERE %s = ?", "publications", "progress_sync_num", "code");
            // The sync number and the publication code are bound to the two placeholders in order.
            SQLiteStatement statement = db.compileStatement(query);
            statement.bindLong(1, publicationSyncNum);
            statement.bindString(2, publication.publicationCode);
            statement.execute();
            // Closing the statement releases it once it has run.
            statement.close();
        }

        // Insert uploaded tasks
        try {
            if (tasks != null) {
                for (int j = 0; j < tasks.length(); ++j) {
                    // Each element must hold task_id and is_completed; a missing key or a
                    // non-object element throws JSONException.
                    JSONObject object = tasks.getJSONObject(j);
                    ContentValues values = new ContentValues();
                    values.put("publication_code", publication.publicationCode);
                    // Inserted rows carry the fixed chapter id "_", not a real chapter.
                    values.put("chapter_id", "_");
                    values.put("task_id", object.getString("task_id"));
                    values.put("is_completed", object.getBoolean("is_completed") ? 1 : 0);
                    values.put("is_uploaded", 1);
                    // CONFLICT_IGNORE skips a row that conflicts with an existing one; it is not
                    // replaced.
                    db.insertWithOnConflict("progress", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            // By this point the updates above and any earlier inserts have already been issued on
            // db.
            return false;
        }
    }
}
