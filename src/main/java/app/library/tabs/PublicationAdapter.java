package app.library.tabs;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.CoverCache;
import app.sync.PublicationStore.Publication;

import uk.nimbl.hackneyvs.R;

/**
 * Adapter for showing a list of publications.
 * The progress bar for each publication is only shown if progress information is available.
 */
public final class PublicationAdapter extends BasePublicationAdapter
{
    public PublicationAdapter(AdapterListener listener)
    {
        super(listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        PublicationViewHolder h = (PublicationViewHolder)holder;
        Publication p = (Publication)items.get(position);

        // Stored on the holder so the click listener reports the item currently bound, not the one
        // bound when the view was created.
        h.publicationCode = p.code;

        // May be null while the cover requested in swapCursor is still loading; the placeholder is
        // shown until then.
        Bitmap cover = CoverCache.getBitmap(h.publicationCode);

        if (cover != null)
            h.icon.setImageBitmap(cover);
        else
            h.icon.setImageDrawable(ResourcesCompat.getDrawable(h.itemView.getResources(), R.drawable.dummy_cover, null));

        // -1 means no progress is known; the bar is hidden rather than shown empty.
        if (p.progressMetric != -1)
        {
            h.progressBar.setProgress(p.progressMetric);
            h.progressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            // Reset as well as hidden, so a recycled view never carries another item's progress.
            h.progressBar.setProgress(0);
            h.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_my_courses_publication_item, parent, false);
        PublicationViewHolder holder = new PublicationViewHolder(v);
        holder.icon = v.findViewById(R.id.publication_icon);
        holder.progressBar = v.findViewById(R.id.publication_progress_bar);
        // One listener per created view; it reads the holder's current code on each click, so
        // rebinding needs no new listener.
        v.setOnClickListener(new PublicationClickListener(this, holder));
        return holder;
    }

    /**
     * View holder for an item in the publication list.
     */
    public static final class PublicationViewHolder extends RecyclerView.ViewHolder
    {
        public PublicationViewHolder(View itemView)
        {
            super(itemView);
        }

        public ImageView icon;
        public ProgressBar progressBar;

        public String publicationCode;
    }
}
