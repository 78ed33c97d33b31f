/*
 * Feeds a RecyclerView with notes, showing each note's text beside an image view. When the list is
 * empty, there is still one placeholder row, which shows the no-notes message, hides the image and
 * has a null tag. Tapping a real note opens its page in the host reader and then opens the editor
 * on that note.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.sync.NoteStore;
import uk.nimbl.hackneyvs.R;

/**
 * Adapter providing the list view that gets laid out in the note view drawer.
 *
 */
public final class NotesListAdapter extends RecyclerView.Adapter
{
	/** Host that receives the notes selected in this list */
	public interface NotesListHost
	{
	}
	
	public static final class NoteViewHolder extends RecyclerView.ViewHolder
	{
		public View row;
		public TextView textView;
		public View imageView;
		
		public NoteViewHolder(View itemView, TextView textView, View imageView)
		{
			super(itemView);
			row = itemView;
			this.textView = textView;
			this.imageView = imageView;
		}
	}
	
	/**
	 * Starts empty; binding and counting read it directly.
	 */
	public List<NoteStore.NoteRecord> notes;
	public NotesListHost host;
	
	public View.OnClickListener itemClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			// The placeholder row has no note attached and is ignored.
			if (host != null)
			{
				final Object tag = v.getTag();
				if (tag instanceof NoteStore.NoteRecord)
				{
					final NoteStore.NoteRecord note = (NoteStore.NoteRecord) tag;
					// The host must be a ReaderActivity; the note's page is opened before its
					// editor.
					ReaderActivity activity = (ReaderActivity) host;
					activity.openPage(note.page, 9);
					activity.openNoteEditor(note);
				}
			}
		}
	};
	
	public NotesListAdapter(NotesListHost host)
	{
		notes = new ArrayList<>();
		this.host = host;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.reader_note_list_note_item, parent, false);
		final TextView textView = (TextView) view.findViewById(R.id.reader_note_list_note_item_text);
		final View imageView = view.findViewById(R.id.reader_note_list_note_item_image);
		
		view.setOnClickListener(itemClickListener);
		return new NoteViewHolder(view, textView, imageView);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		final NoteViewHolder noteHolder = (NoteViewHolder) holder;
		final NoteStore.NoteRecord note;
		// With no notes, the one row from getItemCount is the placeholder, so the empty list is
		// never indexed.
		if (notes.isEmpty())
		{
			note = null;
			noteHolder.textView.setText(R.string.no_notes);
			noteHolder.imageView.setVisibility(View.INVISIBLE);
		}
		else
		{
			note = notes.get(position);
			noteHolder.textView.setText(note.text);
			noteHolder.imageView.setVisibility(View.VISIBLE);
		}
		// A null tag makes the click listener ignore the placeholder, and setting the tag on every
		// bind clears any note left on a reused holder.
		noteHolder.row.setTag(note);
	}
	
	@Override
	public int getItemCount()
	{
		// 0 notes gives a count of 1, for the placeholder; 3 notes give 3.
		int numnotes = notes.size();
		if (numnotes == 0)
			// If we have no notes, leave one 'phantom' entry for the 'no notes'
			// message
			return 1;
		else
			return numnotes;
	}
	
}
