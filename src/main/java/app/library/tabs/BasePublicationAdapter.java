/*
 * Holds the rows of a publication cursor as a list plus a code-to-position map, so subclasses bind
 * items by position and single items can be redrawn by code. swapCursor rebuilds both together and
 * asks for each cover, and notifyPublicationChanged later uses the map to refresh one row when a
 * cover is ready.
 */
package app.library.tabs;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import app.reader.CoverCache;
import app.sync.PublicationStore;
import app.sync.PublicationStore.Publication;

/**
 * Base class for publication list adapters.
 */
public abstract class BasePublicationAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
{
    public final ArrayList items = new ArrayList();
    public final HashMap itemIndexById = new HashMap();

    public AdapterListener listener;

    public BasePublicationAdapter(AdapterListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public final void notifyPublicationChanged(String publicationCode)
    {
        // Codes never stored by swapCursor map to null and are ignored.
        Integer index = (Integer)itemIndexById.get(publicationCode);
        if (index != null)
            notifyItemChanged(index);
    }

    public void swapCursor(Cursor data)
    {
        // Rewinds before the loop so every row is read, even if the cursor was moved earlier.
        data.moveToPosition(-1);
        items.clear();
        itemIndexById.clear();
        int i = 0;
        while (data.moveToNext())
        {
            Publication p = PublicationStore.readPublication(data);
            // Rows that read as null are skipped without advancing i, so each stored index matches
            // the item's position in items; rows A, null, B give A→0 and B→1.
            if (p != null)
            {
                items.add(p);
                CoverCache.requestCover(p.code);
                // A duplicate code overwrites the earlier entry, so a change notice redraws the
                // last item with that code.
                itemIndexById.put(p.code, i++);
            }
        }
        notifyDataSetChanged();
    }

    public interface AdapterListener {
        void onPublicationClick(String publicationCode);
    }
}
