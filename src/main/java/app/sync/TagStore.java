/*
 * Stores ordered tag labels in the publication_tag_labels table and shares the current list with
 * observers. replaceTagLabels rewrites the whole table in one transaction, and loadTagLabels reads
 * it back, sorted, through a TagLoadTask and a LoadListener. setTagLabels keeps the list in a
 * static field and hands each TagChangeObserver a read-only view. Both database methods create the
 * shared DatabaseWriter on first use, so they can be called in any order.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public final class TagStore
{
    public static DatabaseWriter database;
    /**
     * Last list passed to setTagLabels; null until the first call.
     */
    public static List<TagLabel> tagLabels;
    public static HashSet<TagChangeObserver> listeners = new HashSet<>();

    /**
     * A tag code with its display label. Two labels are equal only when both strings match, which
     * TagSyncListener relies on when comparing lists.
     */
    public static final class TagLabel
    {
        public String tagCode;
        public String tagLabel;

        public TagLabel(String tagCode, String tagLabel)
        {
            this.tagCode = tagCode;
            this.tagLabel = tagLabel;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj != null && getClass() == obj.getClass())
            {
                TagLabel other = (TagLabel) obj;
                // Both fields must be non-null here, or equals throws.
                return tagCode.equals(other.tagCode)
                        && tagLabel.equals(other.tagLabel);
            }
            return false;
        }

        @Override
        public String toString()
        {
            return tagLabel;
        }
    }

    /**
     * Deletes every stored label and inserts the given ones inside one transaction, numbering
     * tag_order from 1 in list order. For example, [x, y] is stored as x with 1 and y with 2.
     */
    public static void replaceTagLabels(final List<TagLabel> tagLabels)
    {
        if (database == null)
        {
            database = new DatabaseWriter();
        }
        database.runTransaction(
                new DatabaseHolder.DatabaseTransaction()
                {
                    @Override
                    public boolean apply(SQLiteDatabase db)
                    {
                        db.delete("publication_tag_labels",
                                null, null);
                        int order = 1;
                        for (TagLabel tagLabel : tagLabels)
                        {
                            ContentValues values = new ContentValues();
                            values.put("tag_code", tagLabel.tagCode);
                            values.put("tag_label", tagLabel.tagLabel);
                            values.put("tag_order", order++);
                            db.insert("publication_tag_labels",
                                    null, values);
                        }
                        return true;
                    }
                });
    }

    /**
     * Builds a query for the code and label columns, sorted by the order column, and passes it to
     * a TagLoadTask. The listener is wrapped in a LoadListener, which the task uses to deliver the
     * result.
     */
    public static void loadTagLabels(TagListener listener)
    {
        String sql = "SELECT " + TableColumns.tagLabelColumn(2)
                + ", " + TableColumns.tagLabelColumn(3) + " FROM "
                + "publication_tag_labels"
                + " ORDER BY " + TableColumns.tagLabelColumn(4)
                + ";";
        if (database == null)
        {
            database = new DatabaseWriter();
        }
        TagLoadTask task = new TagLoadTask(database, sql,
                new LoadListener(listener));
        task.execute();
    }

    public static void setTagLabels(List<TagLabel> tagLabels)
    {
        TagStore.tagLabels = tagLabels;
        for (TagChangeObserver observer : listeners)
        {
            // Observers get an unmodifiable view, so they cannot change the shared list.
            observer.onTagLabelsChanged(
                    Collections.unmodifiableList(tagLabels));
        }
    }

    /**
     * Carries the listener of loadTagLabels to TagLoadTask, which hands it the loaded labels.
     */
    public static final class LoadListener implements DatabaseWriter.ResultCallback
    {
        public final TagListener listener;

        public LoadListener(TagListener listener)
        {
            this.listener = listener;
        }
    }

    /**
     * Observer told through setTagLabels each time the shared list is replaced.
     */
    public interface TagChangeObserver
    {
        void onTagLabelsChanged(
                List<TagLabel> list);
    }

    /**
     * Callback that receives the labels read by loadTagLabels.
     */
    public interface TagListener
    {
        void onTagLabelsChanged(
                List<TagLabel> list);
    }
}
