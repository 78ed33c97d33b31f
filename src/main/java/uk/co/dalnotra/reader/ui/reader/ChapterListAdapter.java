/*
 * Lists a book's chapters in a RecyclerView, followed by one footer row of drawer actions.
 * Positions below chapters.size() are chapter rows (view type 0), and the last position is the
 * footer (type 1), which is fully built when created and never rebound. Chapter rows show the
 * title, an activated state for selectedIndex and, when enabled, a completion colour taken from
 * completionCounts. Tapping a row opens the chapter, and its button opens the chapter's contents
 * pane. Footer taps are handled by small listener classes that reach the reader through this
 * adapter's host.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import reader.notification.OpenActivityClickListener;
import app.bridge.Chapter;
import app.bridge.PublicationManifest;
import uk.nimbl.hackneyvs.R;

public final class ChapterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	
	public static final class FooterViewHolder extends RecyclerView.ViewHolder
	{
		public FooterViewHolder(View itemView)
		{
			super(itemView);
		}
	}
	
	public static final class ChapterViewHolder extends RecyclerView.ViewHolder
	{
		public Chapter chapter;
		
		public View completionIndicator;
		public TextView titleView;
		
		public ChapterViewHolder(View itemView)
		{
			super(itemView);
		}
	}
	
	/**
	 * Host that receives the chapters selected in this list.
	 */
	public interface ChapterListHost
	{
	}
	
	public ChapterListHost host;
	
	public PublicationManifest book;
	/**
	 * Set once in the constructor, and true only when the book's progressGranularity equals 2.
	 */
	public boolean showCompletion;
	public List<Chapter> chapters;
	/**
	 * The constructor's -1 matches no position, so no row is activated until this is set.
	 */
	public int selectedIndex;
	/**
	 * Completed counts indexed by chapter position; while null, no indicator is shown even when
	 * showCompletion is true.
	 */
	public List<Integer> completionCounts;
	
	/**
	 * Constructor
	 *
	 * @param book           Chapter meta data for the loaded book
	 * @param host           The host activity must implement ChapterListHost so that
	 *                       selected chapters can be conveyed for opening
	 */
	public ChapterListAdapter(PublicationManifest book, ChapterListHost host)
	{
		this.book = book;
		// Read once from the book here; getItemCount, getItemViewType and binding all use this
		// list.
		chapters = book.getChapters();
		this.host = host;
		selectedIndex = -1;
		showCompletion = book.progressGranularity == 2;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		if (viewType == 1)
		{
			// Make the footer
			final Context ctx = parent.getContext();
			final ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.reader_chapter_list_footer_view, parent, false);
			footer.findViewById(R.id.reader_chapter_list_footer_notes_item).setOnClickListener(new GlobalNotesClickListener(this));
			footer.findViewById(R.id.reader_chapter_list_footer_pagemarks_item).setOnClickListener(new GlobalPagemarksClickListener(this));
			footer.findViewById(R.id.reader_chapter_list_footer_settings_item).setOnClickListener(new SettingsClickListener(this));
			footer.findViewById(R.id.reader_chapter_list_footer_help_item).setOnClickListener(new HelpClickListener(this));
			// The menu blob items are inserted just above the "My library" item.
			View myLibraryItem = footer.findViewById(R.id.reader_chapter_list_footer_my_library_item);
			View creditsItem = footer.findViewById(R.id.reader_chapter_list_footer_credits_item);
			
			// Insertion point for the menu blob rows. Incrementing it after each add keeps the
			// blobs in manifest order directly above My library: with My library at index 4, two
			// blobs land at 4 and 5 and My library moves to 6.
			int i = footer.indexOfChild(myLibraryItem);
			
			// Add items for each of the menu blobs that we have.
			for (final Chapter.BlobState menuBlobState : book.readerMenuBlobs)
			{
				View item = inflater.inflate(R.layout.reader_chapter_list_footer_item, footer, false);
				
				TextView label = (TextView) item.findViewById(R.id.reader_chapter_list_footer_item_text);
				ImageView icon = (ImageView) item.findViewById(R.id.reader_chapter_list_footer_item_image);
				label.setText(menuBlobState.readerMenu.text);
				
				// Choose an icon.
				String iconName = menuBlobState.readerMenu.overflowIcon;
				final Integer iconId;
				// Only two icon names are recognised; any other value, including null, gets the
				// generic label icon.
				if ("icon_help".equals(iconName))
					iconId = R.drawable.maticon_help_outline_black_24dp;
				else if ("icon_about".equals(iconName))
					iconId = R.drawable.maticon_info_outline_black_24dp;
				else
					iconId = R.drawable.maticon_label_outline_black_24dp;
				
				icon.setImageResource(iconId);
				
				item.setOnClickListener(new OpenActivityClickListener(ctx, menuBlobState));
				
				footer.addView(item, i++);
			}
			
			// "My library" closes the reader.
			myLibraryItem.setOnClickListener(new FinishClickListener(this));
			
			// The "Credits" item in the layout is not shown.
			footer.removeView(creditsItem);
			
			return new FooterViewHolder(footer);
		}
		else
		{
			View itemView = inflater.inflate(R.layout.reader_chapter_list_item, parent, false);
			final ChapterViewHolder holder = new ChapterViewHolder(itemView);
			holder.titleView = (TextView) itemView.findViewById(R.id.reader_chapter_list_view_title_text);
			holder.completionIndicator = itemView.findViewById(R.id.reader_chapter_list_view_completion_indicator);
			itemView.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// Open the chapter at its first chunk
					ReaderActivity activity = (ReaderActivity) host;
					// Uses the chapter stored in the holder at bind time, and needs its first
					// chunk to have a page; the host must be a ReaderActivity.
					activity.openPage(holder.chapter.chunks.get(0).pages.get(0), 6);
					activity.drawerController.hideDrawer();
				}
			});
			
			View contentsBtn = itemView.findViewById(R.id.reader_chapter_list_view_button);
			contentsBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ReaderActivity activity = (ReaderActivity) host;
					// Binds the chapter and highlights the chunk of the page now shown before
					// switching panes; showPane only acts while the chapter list is the current
					// pane.
					activity.chapterContentsView.bindChapter(holder.chapter);
					activity.chapterContentsView.setHighlightedChunk(activity.currentPage.chunk);
					activity.sidebarView.showPane(SidebarView.SidebarPane.SHOWING_CHAPTER_CONTENTS);
				}
			});
			return holder;
		}
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
	{
		int holderType = holder.getItemViewType();
		if (holderType == 1)
			return;
		else
		{
			ChapterViewHolder chapterHolder = (ChapterViewHolder) holder;
			Chapter c = chapters.get(position);
			chapterHolder.chapter = c;
			chapterHolder.titleView.setText(c.title);
			chapterHolder.itemView.setActivated(position == selectedIndex);
			
			if (!showCompletion || completionCounts == null)
			{
				chapterHolder.completionIndicator.setVisibility(View.GONE);
			}
			else
			{
				chapterHolder.completionIndicator.setVisibility(View.VISIBLE);
				// A chapter with no tasks keeps the untracked colour.
				int numTracked = chapterHolder.chapter.tasks.size();
				@ColorRes int indicatorColor = R.color.chapter_completion_indicator_untracked;
				if (numTracked != 0)
				{
					// A chapter counts as complete once its count reaches its task total: with 3
					// tasks, a count of 3 is complete and 2 is incomplete.
					if (completionCounts.get(position) >= numTracked)
						indicatorColor = R.color.chapter_completion_indicator_complete;
					else
						indicatorColor = R.color.chapter_completion_indicator_incomplete;
				}
				chapterHolder.completionIndicator.setBackgroundColor(ContextCompat.getColor(chapterHolder.completionIndicator.getContext(), indicatorColor));
			}
		}
	}
	
	@Override
	public int getItemCount()
	{
		// Include a dead entry at the end for the footer item.
		return chapters.size() + 1;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// For 5 chapters, positions 0 to 4 are chapters (type 0) and position 5 is the footer
		// (type 1).
		return position >= chapters.size() ? 1 : 0;
	}
}
