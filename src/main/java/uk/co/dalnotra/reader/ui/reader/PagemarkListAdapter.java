/*
 * Shows a publication's pagemarks in a RecyclerView as a flat list of pagemark rows, optionally
 * under chapter header rows, taken from the public items list that the caller fills and then
 * signals with notifyDataSetChanged. How a pagemark row is labelled follows the contents
 * granularity copied from the manifest when the adapter is built. Each pagemark row tags both
 * itself and its close button with its PagemarkRecord, so two shared listeners can act on the
 * tapped record. A row tap opens the pagemark's page and closes the drawer, and a close tap asks
 * the host to show a removal dialog. The host must be a ReaderActivity.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.bridge.Chapter;
import app.bridge.PublicationManifest;
import app.sync.PagemarkStore;
import uk.nimbl.hackneyvs.R;

/**
 * RecyclerView adapter for the global pagemarks list.
 */
public final class PagemarkListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These values are stored in PagemarkListItem.type and returned by getItemViewType, so they
     * must stay distinct.
     */
    private static final int ITEM_TYPE_CHAPTER = 0;
    private static final int ITEM_TYPE_PAGEMARK = 1;

    public PublicationManifest publication;
    public PagemarkHost host;
    /** Contents granularity of the publication (100 or 101). */
    public int displayMode;

    /**
     * Rows in display order, indexed directly by adapter position. Replacing or changing this list
     * needs a notify call afterwards.
     */
    public ArrayList<PagemarkListItem> items = new ArrayList<>();
    /**
     * One listener serves every pagemark row and ignores views without a PagemarkRecord tag. After
     * opening the page, it also hides the reader's drawer.
     */
    public View.OnClickListener pagemarkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag instanceof PagemarkStore.PagemarkRecord) {
                PagemarkStore.PagemarkRecord pagemark = (PagemarkStore.PagemarkRecord) tag;
                ReaderActivity activity = (ReaderActivity) host;
                activity.openPage(pagemark.page, 8);
                activity.drawerController.hideDrawer();
            }
        }
    };
    /**
     * One listener serves every close button. It sees the same record as the row because
     * onBindViewHolder tags both views.
     */
    public View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag instanceof PagemarkStore.PagemarkRecord) {
                ((ReaderActivity) host).showRemovePagemarkDialog((PagemarkStore.PagemarkRecord) tag);
            }
        }
    };

    public PagemarkListAdapter(PublicationManifest publication, PagemarkHost host) {
        this.publication = publication;
        this.host = host;
        // The granularity is copied here once. onBindViewHolder and the code that builds the
        // pagemark list both read this copy, not the manifest.
        this.displayMode = this.publication.contentsGranularity;
        // Stable ids need getItemId to give each row an id that is unique within the list.
        setHasStableIds(true);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public long getItemId(int position) {
        PagemarkListItem item = items.get(position);
        switch (item.type) {
            // Chapter index 0 gives -2 and index 4 gives -6, so chapter ids stay below -1, the id
            // returned for an unknown type.
            case ITEM_TYPE_CHAPTER:
                // -(index + 2) = -index - 2
                return -item.chapter.index - 2;
            case ITEM_TYPE_PAGEMARK:
                // Pagemark rows use the record's own id.
                return item.pagemark.id;
            default:
                return -1;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder = null;
        // Any viewType other than the two constants falls through and returns null.
        switch (viewType) {
            case ITEM_TYPE_CHAPTER: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                    .reader_global_list_chapter_item, parent, false);
                TextView title = ((TextView) view.findViewById(R.id
                    .reader_global_list_chapter_item_text));
                holder = new ChapterViewHolder(view, title);
                break;
            }
            case ITEM_TYPE_PAGEMARK: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                    .reader_pagemark_list_pagemark_item, parent, false);
                // Child views are looked up once here and kept on the holder, so binding does no
                // view lookups.
                PagemarkViewHolder pagemarkHolder = new PagemarkViewHolder(view);
                pagemarkHolder.icon = (ImageView) view.findViewById(R.id
                    .reader_pagemark_list_item_icon);
                pagemarkHolder.chunkName = (TextView) view.findViewById(R.id
                    .reader_pagemark_list_item_chunk_name);
                pagemarkHolder.close = view.findViewById(R.id
                    .reader_pagemark_list_item_close_button);
                // Row taps and close-button taps go to separate listeners. The close button has
                // its own listener, so its clicks are handled there and not by the row's listener.
                view.setOnClickListener(pagemarkClickListener);
                pagemarkHolder.close.setOnClickListener(closeClickListener);
                holder = pagemarkHolder;
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PagemarkListItem item = items.get(position);
        switch (holder.getItemViewType()) {
            case ITEM_TYPE_CHAPTER: {
                ((ChapterViewHolder)holder).title.setText(item.chapter.title);
                break;
            }
            case ITEM_TYPE_PAGEMARK: {
                PagemarkViewHolder pagemarkHolder = ((PagemarkViewHolder)holder);
                Context context = pagemarkHolder.icon.getContext();
                // A drawable is requested from ReaderActivity.markDrawable on every bind, based on
                // the pagemark's mark.
                pagemarkHolder.icon.setImageDrawable(ReaderActivity.markDrawable(context, item.pagemark.mark, false));
                // The granularity decides whether the chapter title or the chunk name is shown.
                switch (this.displayMode) {
                    // Granularity 100 labels the row with the chapter title, and 101 with the
                    // chunk title. For any other value neither case runs, and a recycled view
                    // keeps the text from its previous binding.
                    case 100:
                        pagemarkHolder.chunkName.setText(item.pagemark.page.chapter.title);
                        break;
                    case 101:
                        pagemarkHolder.chunkName.setText(item.pagemark.page.chunk.title);
                        break;
                }
                // Both views are re-tagged on every bind, so a recycled row and its close button
                // act on the pagemark now shown.
                pagemarkHolder.root.setTag(item.pagemark);
                pagemarkHolder.close.setTag(item.pagemark);
                break;
            }
        }
    }

    /**
     * Represents either a Pagemark or Chapter item in the global pagemarks list.
     */
    public static final class PagemarkListItem {
        /**
         * Each constructor sets only the field that matches its type and leaves the other one
         * null.
         */
        public PagemarkStore.PagemarkRecord pagemark;
        public int type;
        public Chapter chapter;

        /** Create a new chapter item. */
        public PagemarkListItem(Chapter chapter) {
            super();
            this.type = ITEM_TYPE_CHAPTER;
            this.chapter = chapter;
        }

        /** Create a new pagemark item. */
        public PagemarkListItem(PagemarkStore.PagemarkRecord pagemark) {
            super();
            this.type = ITEM_TYPE_PAGEMARK;
            this.pagemark = pagemark;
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

    /** ViewHolder for pagemark rows. */
    public static final class PagemarkViewHolder extends RecyclerView.ViewHolder {
        public TextView chunkName;
        public ImageView icon;
        public View close;
        public View root;

        /**
         * Only root is set here. onCreateViewHolder assigns icon, chunkName and close straight
         * after construction.
         */
        public PagemarkViewHolder(View root) {
            super(root);
            this.root = root;
        }
    }

    /** Callbacks made by the pagemark list. */
    public interface PagemarkHost {
    }
}
