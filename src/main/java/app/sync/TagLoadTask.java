/*
 * Runs writer.rawQuery with no arguments on a background thread. onPostExecute then turns each row
 * with non-null tag_code and tag_label values into a TagStore.TagLabel and passes the list to the
 * callback's listener. The callback must be a TagStore.LoadListener, because it is cast to one.
 */
package app.sync;

import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Runs a query in the background and hands the tag labels it finds to the listener.
 */
public final class TagLoadTask extends AsyncTask {

    public final DatabaseWriter writer;
    public final String sql;
    public final String[] args;
    public final DatabaseWriter.ResultCallback callback;

    public TagLoadTask(DatabaseWriter writer, String sql, DatabaseWriter.ResultCallback callback) {
        this.writer = writer;
        this.sql = sql;
        this.args = null;
        this.callback = callback;
    }

    @Override
    public final Object doInBackground(Object[] o) {
        return writer.rawQuery(sql, args);
    }

    @Override
    public final void onPostExecute(Object o) {
        Cursor cursor = (Cursor) o;
        if (callback != null) {
            TagStore.LoadListener listener = (TagStore.LoadListener) callback;
            ArrayList<TagStore.TagLabel> labelList = new ArrayList();
            while (cursor.moveToNext()) {
                TagStore.TagLabel item = null;
                int idx = cursor.getColumnIndex("tag_code");
                // getColumnIndex returns -1 when the query did not select the column. In that case
                // every row is skipped and the listener gets an empty list.
                if (idx != -1) {
                    int idx2 = cursor.getColumnIndex("tag_label");
                    if (idx2 != -1) {
                        String tagCode = cursor.getString(idx);
                        if (tagCode != null) {
                            String tagLabel = cursor.getString(idx2);
                            item = tagLabel != null ? new TagStore.TagLabel(tagCode,
                                    tagLabel) : null;
                        }
                    }
                }
                if (item != null) {
                    labelList.add(item);
                }
            }
            cursor.close();
            // This is called even when no row produced a label, so the listener can receive an
            // empty list.
            listener.listener.onTagLabelsChanged(labelList);
            return;
        }
    }
}
