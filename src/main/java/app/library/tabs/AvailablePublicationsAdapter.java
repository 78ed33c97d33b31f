/*
 * Backs a RecyclerView list of publications that can be narrowed by a text query and a tag
 * category and can hold a multi-item selection. swapCursor reads every cursor row into the full
 * list, keeps only selected codes that still exist, then reruns the current filter. The filter's
 * publishResults rebuilds the visible list and the inherited itemIndexById map, then refreshes the
 * list. Binding and item counts read only the visible list. Taps and long presses go through
 * toggleSelection, which starts, updates or finishes the owning fragment's action mode through the
 * listener, and that listener must be an AvailableTabFragment.AvailableLoaderCallbacks.
 */
package app.library.tabs;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.reader.CoverCache;
import app.sync.PublicationStore;

import uk.nimbl.hackneyvs.R;

public final class AvailablePublicationsAdapter extends BasePublicationAdapter implements Filterable {
    /**
     * Codes of the selected publications; swapCursor replaces the whole set, so other code should
     * not keep a reference to an old instance.
     */
    public HashSet selectedKeys;
    /**
     * Every publication read from the latest cursor, unfiltered; the filter always matches against
     * this list.
     */
    public final ArrayList publications;
    /**
     * The subset of publications that passed the current filter, in cursor order; adapter
     * positions index into this list.
     */
    public final ArrayList visiblePublications;
    /**
     * Also remembers the last query and category so that swapCursor can apply them again to new
     * data.
     */
    public final PublicationFilter filter;
    public final SelectionListener selectionListener;

    /** @noinspection CanBeFinal*/
    public static final class PublicationViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Code of the publication bound to this holder; it stays null until the first bind, and
         * the click handler ignores events while it is null.
         */
        public String publicationKey;
        public TextView titleView;
        public TextView subtitleView;
        public ImageView coverView;
        public View installedView;
        public View completionView;

        public PublicationViewHolder(final View itemView) {
            super(itemView);
        }
    }

    public interface SelectionListener extends BasePublicationAdapter.AdapterListener
    {
        void onSelectionChanged();
    }

    /**
     * A null initialSelect gives an empty selection, and duplicate codes collapse in the set;
     * codes missing from the next cursor are dropped by swapCursor.
     */
    public AvailablePublicationsAdapter(final List<String> initialSelect, final SelectionListener selectionListener) {
        super(selectionListener);
        this.publications = new ArrayList<>();
        this.visiblePublications = new ArrayList<>();
        this.filter = new PublicationFilter();
        this.selectionListener = selectionListener;
        if (initialSelect == null) {
            this.selectedKeys = new HashSet<>();
        } else {
            this.selectedKeys = new HashSet<>(initialSelect);
        }
    }

    @Override
    public final int getItemCount() {
        return this.visiblePublications.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_available_publication_item, parent, false);
        final PublicationViewHolder holder = new PublicationViewHolder(itemView);
        holder.titleView = itemView.findViewById(R.id.publication_title);
        holder.subtitleView = itemView.findViewById(R.id.publication_subtitle);
        holder.coverView = itemView.findViewById(R.id.publication_icon);
        holder.completionView = itemView.findViewById(R.id.publication_completion_flash);
        holder.installedView = itemView.findViewById(R.id.publication_installed_icon);
        // One handler per holder; it reads publicationKey at click time, so it follows whatever
        // publication the holder was last bound to.
        final ItemClickHandler handler = new ItemClickHandler(holder);
        itemView.setOnClickListener(handler);
        itemView.setOnLongClickListener(handler);
        return holder;
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final PublicationViewHolder holder = (PublicationViewHolder)viewHolder;
        final PublicationStore.Publication pub = this.getItem(position);
        holder.publicationKey = pub.code;
        // The activated state reflects whether this publication's code is in the selection, and it
        // is reset on every bind so recycled views do not keep it.
        final boolean activated = this.selectedKeys.contains(pub.code);
        holder.itemView.setActivated(activated);
        holder.titleView.setText(pub.title);
        holder.subtitleView.setText(pub.subtitle);
        // A null subtitle hides the view with GONE so it takes no space; the else branch restores
        // it for recycled holders.
        if (pub.subtitle == null) {
            holder.subtitleView.setVisibility(View.GONE);
        } else {
            holder.subtitleView.setVisibility(View.VISIBLE);
        }
        // The cover is only requested elsewhere, so it may not be cached yet; the placeholder
        // drawable is used when the cache returns null.
        final Bitmap cover = CoverCache.getBitmap(pub.code);
        if (cover != null) {
            holder.coverView.setImageBitmap(cover);
        } else {
            holder.coverView.setImageDrawable(ResourcesCompat.getDrawable(holder.itemView.getResources(), R.drawable.dummy_cover, null));
        }

        int visibility;
        // The completion badge shows only when completeness is exactly 103; INVISIBLE keeps its
        // space in the layout.
        if (pub.completeness == 103) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }
        holder.completionView.setVisibility(visibility);

        // The installed icon shows only for downloadStatus 3 or 5; any other value removes it with
        // GONE.
        if (pub.downloadStatus != 3 && pub.downloadStatus != 5) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }
        holder.installedView.setVisibility(visibility);
    }

    @Override
    public final Filter getFilter() {
        return this.filter;
    }

    @Override
    public final void swapCursor(final Cursor cursor) {
        // Rewinds to before the first row so the loop reads every row even if the cursor was read
        // before.
        cursor.moveToPosition(-1);
        this.publications.clear();
        // Collects the selected codes that are still present; for example, selection {A, B} with
        // rows A and C gives {A}.
        final HashSet newKeys = new HashSet();
        while (cursor.moveToNext()) {
            final PublicationStore.Publication pub = PublicationStore.readPublication(cursor);
            // Rows for which readPublication returns null are skipped, so they appear neither in
            // the list nor in the selection.
            if (pub == null) {
                continue;
            }
            this.publications.add(pub);
            CoverCache.requestCover(pub.code);
            final boolean isSelected = this.selectedKeys.contains(pub.code);
            if (!isSelected) {
                continue;
            }
            newKeys.add(pub.code);
        }
        // Computed before selectedKeys is replaced, because hasSelection reads the old set here.
        final boolean selectionLost = this.hasSelection() && newKeys.isEmpty();
        this.selectedKeys = newKeys;
        if (selectionLost) {
            // The cast requires the listener to be an AvailableLoaderCallbacks; any other
            // SelectionListener causes a ClassCastException.
            final ActionMode actionMode = ((AvailableTabFragment.AvailableLoaderCallbacks)this.selectionListener).fragment.actionMode;
            if (actionMode != null) {
                actionMode.finish();
            }
        } else if (this.hasSelection()) {
            this.selectionListener.onSelectionChanged();
        }
        // Reruns the last query against the new list; Filter.filter works asynchronously, so the
        // visible list changes only when publishResults runs.
        this.filter.applyQuery(this.filter.query, this.filter.category);
    }

    // Selects or deselects a publication and updates the selection mode accordingly.
    public static void toggleSelection(final AvailablePublicationsAdapter adapter, final String key) {
        // Removing the last selected key finishes the action mode; removing any other key only
        // tells the listener the selection changed.
        if (adapter.selectedKeys.contains(key)) {
            if (adapter.selectedKeys.remove(key)) {
                if (!adapter.hasSelection()) {
                    final ActionMode actionMode = ((AvailableTabFragment.AvailableLoaderCallbacks)adapter.selectionListener).fragment.actionMode;
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                } else {
                    adapter.selectionListener.onSelectionChanged();
                }
            }
            // Rebinds just this row so its activated state matches the selection.
            adapter.notifyPublicationChanged(key);
        } else {
            // Checked before the key is added, since afterwards the set is never empty.
            final boolean firstSelection = !adapter.hasSelection();
            adapter.selectedKeys.add(key);
            if (firstSelection) {
                final AvailableTabFragment fragment = ((AvailableTabFragment.AvailableLoaderCallbacks)adapter.selectionListener).fragment;
                // The action mode starts only while the fragment is resumed; otherwise the key is
                // still selected but no action mode is shown.
                if (fragment.resumed) {
                    fragment.startActionMode();
                }
            } else {
                adapter.selectionListener.onSelectionChanged();
            }
            adapter.notifyPublicationChanged(key);
        }
    }

    public final boolean hasSelection() {
        return this.selectedKeys.size() > 0;
    }

    public final PublicationStore.Publication getItem(final int position) {
        // The position indexes the filtered visible list, not the full publications list.
        return (PublicationStore.Publication)this.visiblePublications.get(position);
    }

    public final void applyFilter(final String query, final String category) {
        // Stores query and category on the filter first, so a later swapCursor reapplies the same
        // constraint.
        this.filter.applyQuery(this.filter.query = query, this.filter.category = category);
    }

    
    public final class PublicationFilter extends Filter
    {
        public String query = null;
        public String category = null;
        
        /**
         * Packs the two values into one "category;query" string and treats empty strings as
         * absent. For example, category "math" alone gives "math;", query "x" alone gives ";x",
         * both gives "math;x", and neither gives null, which shows everything.
         */
        public final void applyQuery(String query, String category) {
            String filterStr  = null;
            if ("".equals(query)) {
                query = null;
                
            }
            if ("".equals(category)) {
                category = null;
            }
            if (query != null || category != null) {
                if (query == null) {
                    filterStr = category + ";";
                }
                else if (category == null) {
                    filterStr = ";" + query;
                }
                else {
                    filterStr = category + ";" + query;
                }
            }
            this.filter(filterStr);
        }


        @Override
        public final FilterResults performFiltering(final CharSequence constraint) {
            final ArrayList matches = new ArrayList();

            if (constraint == null || constraint.length() == 0) {
                matches.addAll(AvailablePublicationsAdapter.this.publications);
            } else {
                Pair<String, String> query;
                if (constraint.length() == 0) {
                    query = new Pair<>(null, null);
                } else {
                    final String constraintText = constraint.toString();
                    // Splits only at the first semicolon, so the query text may itself contain
                    // semicolons; a string with no semicolon is treated as text with no category.
                    final String[] queryFields = constraintText.split(";", 2);
                    if (queryFields.length != 2) {
                        query = new Pair<>(constraintText, null);
                    } else {
                        query = new Pair<>(queryFields[1], queryFields[0]);
                    }
                }
                final String qText = query.first;
                final String qTag = query.second;
                for (final PublicationStore.Publication pub : (ArrayList<PublicationStore.Publication>) AvailablePublicationsAdapter.this.publications) {
                    boolean isMatch = true;
                    // Tags must contain the category wrapped in commas; for example ",math,art,"
                    // matches "art", but "math,art" does not match "math".
                    if (qTag != null && qTag.length() != 0) {
                        if (pub.tags != null && pub.tags.contains("," + qTag + ",")) {
                            isMatch = true;
                        } else {
                            isMatch = false;
                        }
                    }
                    if (isMatch && qText != null) {
                        // Splitting on double quotes makes every second piece a quoted phrase; for
                        // example, red "big box" yields the tokens "red" and "big box", while
                        // unquoted pieces are split on whitespace.
                        final ArrayList<String> tokens = new ArrayList<>();
                        boolean inQuotes = false;
                        for (final String quote : qText.split("\"")) {
                            if (inQuotes) {
                                if (!quote.isEmpty()) {
                                    tokens.add(quote.toLowerCase());
                                }
                            } else {
                                for (final String part : quote.split("\\s+")) {
                                    if (!part.isEmpty()) {
                                        tokens.add(part.toLowerCase());
                                    }
                                }
                            }
                            inQuotes = !inQuotes;
                        }
                        // Every token must occur, case-insensitively, in the display title or the
                        // description; with a null description only the title can match.
                        for (final String token : tokens) {
                            if (!pub.displayTitle.toLowerCase().contains(token) && (pub.description == null || !pub.description.toLowerCase().contains(token))) {
                                isMatch = false;
                                break;
                            }
                        }
                    }
                    if (isMatch) {
                        matches.add(pub);
                    }
                }
            }
            final FilterResults results = new FilterResults();
            results.values = matches;
            return results;
        }
    
        @Override
        public final void publishResults(final CharSequence constraint, final FilterResults results) {
            // Counts only publications actually added, so each map entry equals that publication's
            // position in the visible list.
            int i = 0;
            AvailablePublicationsAdapter.this.visiblePublications.clear();
            AvailablePublicationsAdapter.this.itemIndexById.clear();
            final Object o = results.values;
            // A result that is not a List leaves the visible list empty and returns before
            // notifyDataSetChanged.
            if (!(o instanceof List)) {
                return;
            }
            for (final Object apub : (List)results.values) {
                if (!(apub instanceof PublicationStore.Publication)) {
                    continue;
                }
                final PublicationStore.Publication pub = (PublicationStore.Publication)apub;
                AvailablePublicationsAdapter.this.visiblePublications.add(pub);
                CoverCache.requestCover(pub.code);
                AvailablePublicationsAdapter.this.itemIndexById.put(pub.code, i++);
            }
            AvailablePublicationsAdapter.this.notifyDataSetChanged();
        }
    }

    
    public final class ItemClickHandler implements View.OnClickListener, View.OnLongClickListener
    {
        public final PublicationViewHolder holder;
        
        public ItemClickHandler(final PublicationViewHolder holder) {
            super();
            this.holder = holder;
        }
        
        @Override
        public final void onClick(final View v) {
            // Events on a holder that has never been bound are ignored.
            if (this.holder.publicationKey == null) {
                return;
            }
            // While any publication is selected, a tap toggles selection; otherwise it is reported
            // to the listener as opening the publication.
            if (AvailablePublicationsAdapter.this.hasSelection()) {
                AvailablePublicationsAdapter.toggleSelection(AvailablePublicationsAdapter.this, this.holder.publicationKey);
            } else {
                AvailablePublicationsAdapter.this.selectionListener.onPublicationClick(this.holder.publicationKey);
            }
        }
        
        @Override
        public final boolean onLongClick(final View v) {
            if (this.holder.publicationKey == null) {
                return false;
            }
            // A long press always toggles, so it can start a selection; returning true consumes
            // the event so no tap follows.
            AvailablePublicationsAdapter.toggleSelection(AvailablePublicationsAdapter.this, this.holder.publicationKey);
            return true;
        }
    }
}
