/*
 * Feeds a RecyclerView with the chunks of one chapter. Each row shows the chunk title, an
 * activated state when it is the highlighted position, and an icon for its pagemarks. Callers set
 * items, highlightedPosition and pagemarkLookup directly, and binding reads them, so changes show
 * only once rows are rebound. A tap on a row reads the chunk from the row tag, opens that chunk's
 * first page in the host reader and hides the drawer.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import app.bridge.Chapter;
import app.sync.PagemarkStore;
import uk.nimbl.hackneyvs.R;

public final class ChapterContentsAdapter extends RecyclerView.Adapter {
	
	/**
	 * Host that receives the chunks selected in this list.
	 */
	public interface ContentsHost {
	}
	
	public static final class ContentsViewHolder extends RecyclerView.ViewHolder {
		public View row;
		public ImageView pagemarkIcon;
		public TextView titleView;
		
		public ContentsViewHolder(View itemView) {
			super(itemView);
			row = itemView;
		}
	}
	
	/**
	 * Rows in display order; each chunk's index also serves as its stable item id.
	 */
	public ArrayList<Chapter.ChapterChunk> items = new ArrayList<>();
	public ContentsHost host;
	/**
	 * As an int field this starts at 0, so the first row is drawn activated until a caller sets
	 * another position.
	 */
	public int highlightedPosition;
	/**
	 * While null, every row hides its pagemark icon.
	 */
	public PagemarkStore.PagemarkGroups pagemarkLookup;
	
	public View.OnClickListener itemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (host != null) {
				final Object tag = v.getTag();
				if (tag instanceof Chapter.ChapterChunk) {
					final Chapter.ChapterChunk chunk = (Chapter.ChapterChunk) tag;
					// The host must be a ReaderActivity, or this cast throws.
					ReaderActivity activity = (ReaderActivity) host;
					// Needs the chunk to have at least one page.
					activity.openPage(chunk.pages.get(0), 7);
					activity.drawerController.hideDrawer();
				}
			}
		}
	};
	
	public ChapterContentsAdapter(ContentsHost host) {
		this.host = host;
		// Stable ids come from getItemId, which returns chunk.index, so indexes must be distinct
		// within items.
		setHasStableIds(true);
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.reader_chapter_contents_chunk_item, parent, false);
		// One shared listener serves all rows and finds the row's chunk through the tag set in
		// onBindViewHolder.
		view.setOnClickListener(itemClickListener);
		
		ContentsViewHolder holder = new ContentsViewHolder(view);
		holder.titleView = (TextView) view.findViewById(R.id.reader_chapter_contents_chunk_item_text);
		holder.pagemarkIcon = (ImageView) view.findViewById(R.id.reader_chapter_contents_chunk_item_pagemark);
		return holder;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final ContentsViewHolder contentsHolder = (ContentsViewHolder) holder;
		final Chapter.ChapterChunk chunk = items.get(position);
		contentsHolder.titleView.setText(chunk.title);
		// The tag must be set on every bind because holders are reused for other chunks.
		contentsHolder.row.setTag(chunk);
		contentsHolder.row.setActivated(position == highlightedPosition);
		
		final Set<PagemarkStore.Pagemark> pagemarks;
		if (pagemarkLookup == null) {
			pagemarks = Collections.emptySet();
		} else {
			pagemarks = Collections.unmodifiableSet(pagemarkLookup.markTypesByChunk.get(chunk.index));
		}
		
		if (pagemarks.isEmpty()) {
			// INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned whether or
			// not a row has marks.
			contentsHolder.pagemarkIcon.setVisibility(View.INVISIBLE);
		} else {
			final Context ctx = contentsHolder.pagemarkIcon.getContext();
			final Drawable dr;
			// A single mark gets its own drawable; two or more share one combined icon.
			if (pagemarks.size() == 1) {
				final PagemarkStore.Pagemark mark = pagemarks.iterator().next();
				dr = ReaderActivity.markDrawable(ctx, mark, true);
			} else {
				// Multiple marks: find the hosting reader activity by unwrapping the context
				Context baseContext;
				// Walks the ContextWrapper chain until it reaches a ReaderActivity or a context
				// that is not a wrapper.
				for (baseContext = ctx; !(baseContext instanceof ReaderActivity) && baseContext instanceof ContextWrapper;
						baseContext = ((ContextWrapper) baseContext).getBaseContext()) {}
				ReaderActivity readerActivity = null;
				try {
					// If the walk stopped on a non-wrapper that is not a ReaderActivity, this cast
					// throws, readerActivity stays null and the plain colour drawable below is
					// used.
					readerActivity = (ReaderActivity) baseContext;
				} catch (ClassCastException e) {
					// Not hosted in a reader activity
				}
				if (readerActivity != null) {
					PagemarkIcons.IconCache cache = readerActivity.markDrawables;
					HashMap drawables = cache.drawableCache;
					// The combined icon is built once under key -1 in the activity's cache and
					// reused by later binds.
					if (!drawables.containsKey(-1)) {
						drawables.put(-1, PagemarkIcons.makePagemarkIcon(cache.context, R.drawable.maticon_collections_bookmark_black_24dp, true));
					}
					dr = (Drawable) drawables.get(-1);
				} else {
					dr = new ColorDrawable(ContextCompat.getColor(ctx, R.color.material_primary));
				}
			}
			contentsHolder.pagemarkIcon.setImageDrawable(dr);
			contentsHolder.pagemarkIcon.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
	
	@Override
	public long getItemId(int position) {
		return items.get(position).index;
	}
	
}
