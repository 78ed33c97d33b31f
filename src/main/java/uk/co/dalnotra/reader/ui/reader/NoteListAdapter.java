/*
 * Shows a publication's notes in a RecyclerView as one flat list that mixes chapter header rows
 * and note rows, taken from the public items list, which the caller replaces and then signals with
 * notifyDataSetChanged. Each NoteListItem's type decides both which layout onCreateViewHolder
 * inflates and how onBindViewHolder fills it. Note rows carry their NoteRecord as the view tag.
 * This lets one shared click listener recover the tapped note, open its page and then open the
 * note editor through the host, which must be a ReaderActivity.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.bridge.Chapter;
import app.bridge.PublicationManifest;
import app.sync.NoteStore;
import uk.nimbl.hackneyvs.R;

/**
 * RecyclerView adapter for the global notes list.
 */
public final class NoteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These values are stored in NoteListItem.type and returned by getItemViewType, so they must
     * stay distinct.
     */
    private static final int ITEM_TYPE_CHAPTER = 0;
    private static final int ITEM_TYPE_NOTE = 1;

    public PublicationManifest publication;
    public NoteListHost host;

    /**
     * Rows in display order. Adapter positions index straight into this list, so any change to it
     * must be followed by a notify call.
     */
    public ArrayList<NoteListItem> items = new ArrayList<>();
    /**
     * One listener serves every note row. It works only from the tag set in onBindViewHolder, and
     * ignores a view whose tag is not a NoteRecord.
     */
    public View.OnClickListener noteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag instanceof NoteStore.NoteRecord) {
                NoteStore.NoteRecord note = (NoteStore.NoteRecord) tag;
                // The host is cast to ReaderActivity, so any other NoteListHost implementation
                // fails here with a ClassCastException.
                ReaderActivity activity = (ReaderActivity) NoteListAdapter.this.host;
                activity.openPage(note.page, 9);
                activity.openNoteEditor(note);
            }
        }
    };

    public NoteListAdapter(PublicationManifest publication, NoteListHost host) {
        this.publication = publication;
        this.host = host;
        // Stable ids let RecyclerView match rows across notifyDataSetChanged calls, so getItemId
        // must give each row an id that is unique within the list.
        setHasStableIds(true);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public long getItemId(int position) {
        NoteListItem item = items.get(position);
        switch (item.type) {
            // Chapter rows get negative ids built from the chapter index: index 0 gives -2 and
            // index 3 gives -5. This keeps them below -1, the id returned for an unknown type.
            case ITEM_TYPE_CHAPTER:
                // -(index + 2) = -index - 2
                return -item.chapter.index-2;
            case ITEM_TYPE_NOTE:
                // Note rows use the note's own id, so two rows for the same note would share an
                // id.
                return item.note.noteId;
            default:
                return -1;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Any viewType other than the two constants falls through and returns null, so every item must
     * carry one of them.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case ITEM_TYPE_CHAPTER: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                    .reader_global_list_chapter_item, parent, false);
                TextView title = ((TextView) view.findViewById(R.id
                    .reader_global_list_chapter_item_text));
                holder = new ChapterViewHolder(view, title);
                break;
            }
            case ITEM_TYPE_NOTE: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                    .reader_note_list_note_item, parent, false);
                TextView text = ((TextView) view.findViewById(R.id
                    .reader_note_list_note_item_text));
                // The shared listener is attached once, when the view is created. Which note it
                // acts on is decided later by the tag set at each bind.
                view.setOnClickListener(noteClickListener);
                holder = new NoteViewHolder(view, text);
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NoteListItem item = items.get(position);
        // The switch uses the holder's own view type, so each cast matches the holder class that
        // onCreateViewHolder built for that type.
        switch (holder.getItemViewType()) {
            case ITEM_TYPE_CHAPTER: {
                ((ChapterViewHolder)holder).title.setText(item.chapter.title);
                break;
            }
            case ITEM_TYPE_NOTE: {
                NoteViewHolder noteHolder = ((NoteViewHolder)holder);
                noteHolder.text.setText(item.note.text);
                // Rebinding a recycled row replaces this tag, so a tap always reaches the note
                // currently shown in that row.
                noteHolder.root.setTag(item.note);
                break;
            }
        }
    }

    /** Callbacks made by the note list. */
    public interface NoteListHost {
    }

    /**
     * Represents either a Note or Chapter item in the global notes list.
     */
    public static final class NoteListItem {
        /**
         * Each constructor sets only the field that matches its type and leaves the other one
         * null.
         */
        public NoteStore.NoteRecord note;
        public int type;
        public Chapter chapter;

        /** Create a new chapter item. */
        public NoteListItem(Chapter chapter) {
            super();
            this.type = ITEM_TYPE_CHAPTER;
            this.chapter = chapter;
        }

        /** Create a new note item. */
        public NoteListItem(NoteStore.NoteRecord note) {
            super();
            this.type = ITEM_TYPE_NOTE;
            this.note = note;
        }
    }

    /** ViewHolder for chapter rows. */
    public static final class ChapterViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public ChapterViewHolder(View itemView, TextView title) {
            super(itemView);
            this.title = title;
        }
    }

    /** ViewHolder for note rows. */
    public static final class NoteViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView text;

        public NoteViewHolder(View root, TextView text) {
            super(root);
            this.root = root;
            this.text = text;
        }
    }
}
