/*
 * Binds completed publications from the base adapter's items list to rows showing title, optional
 * subtitle, cover, installed icon, completion date, progress and test score. onCreateViewHolder
 * looks up the row views once per holder and attaches a CompletedItemClickListener.
 * onBindViewHolder fills them for one position and records the code that listener reports.
 */
package app.library.tabs;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;

import app.reader.CoverCache;
import app.sync.PublicationStore;

import uk.nimbl.hackneyvs.R;

public final class CompletedPublicationAdapter extends BasePublicationAdapter {

    /**
     * Row view references are filled once in onCreateViewHolder; publicationCode is set on every
     * bind.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView subtitleView;
        public ImageView iconView;
        public View completionFlashView;
        public View installedIconView;
        public TextView completionDateView;
        public TextView progressView;
        public TextView scoreView;
        public String publicationCode;

        public ViewHolder(android.view.View itemView) {
            super(itemView);
        }
    }

    public CompletedPublicationAdapter(@NonNull BasePublicationAdapter.AdapterListener listener) {
        super(listener);
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        android.view.View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_completed_publication_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        holder.titleView = view.findViewById(R.id.publication_title);
        holder.subtitleView = view.findViewById(R.id.publication_subtitle);
        holder.iconView = view.findViewById(R.id.publication_icon);
        holder.completionFlashView = view.findViewById(R.id.publication_completion_flash);
        holder.installedIconView = view.findViewById(R.id.publication_installed_icon);
        holder.completionDateView = view.findViewById(R.id.publication_completion_date);
        holder.progressView = view.findViewById(R.id.publication_progress);
        holder.scoreView = view.findViewById(R.id.publication_score);
        view.setOnClickListener(new CompletedItemClickListener(this, holder));
        return holder;
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        // Each item is a Publication, cast by position.
        PublicationStore.Publication pub = (PublicationStore.Publication) items.get(position);
        holder.publicationCode = pub.code;
        holder.titleView.setText(pub.title);
        holder.subtitleView.setText(pub.subtitle);
        // A null subtitle hides the view so the row has no empty line.
        if (pub.subtitle == null)  {
            holder.subtitleView.setVisibility(View.GONE);
        } else {
            holder.subtitleView.setVisibility(View.VISIBLE);
        }
        // A missing cover shows the dummy placeholder; when the cover is cached later, the
        // fragment notifies this row and the rebind shows it.
        Bitmap cover = CoverCache.getBitmap(pub.code);
        if (cover != null) {
            holder.iconView.setImageBitmap(cover);
        } else {
            Resources res = holder.itemView.getResources();
            android.graphics.drawable.Drawable placeholder = ResourcesCompat.getDrawable(res, R.drawable.dummy_cover, null);
            holder.iconView.setImageDrawable(placeholder);
        }
        holder.completionFlashView.setVisibility(View.VISIBLE);
        int status = pub.downloadStatus;
        // The installed icon shows only for downloadStatus 3 or 5; every other status hides it.
        if (status == 3 || status == 5) {
            holder.installedIconView.setVisibility(View.VISIBLE);
        } else {
            holder.installedIconView.setVisibility(View.GONE);
        }

        if (pub.completedTimestamp != null) {
            holder.completionDateView.setText(pub.getCompletedDate());
            holder.completionDateView.setVisibility(View.VISIBLE);
        } else {
            holder.completionDateView.setText(null);
            // INVISIBLE rather than GONE keeps the view's space in the row.
            holder.completionDateView.setVisibility(View.INVISIBLE);
        }

        if (pub.progressMetric >= 0) {
            // progressMetric is a 0 to 100 value, divided by 100 for the percent format, so 75
            // shows as 75% in the device locale; negative values hide it.
            holder.progressView.setText(NumberFormat.getPercentInstance().format(((double) pub.progressMetric) / 100));
            holder.progressView.setVisibility(View.VISIBLE);
        } else {
            holder.progressView.setText(null);
            holder.progressView.setVisibility(View.INVISIBLE);
        }

        if (pub.mainTestScore != null) {
            // Same scaling as progress: a score of 8 becomes 0.08 and shows as 8%.
            holder.scoreView.setText(NumberFormat.getPercentInstance().format(((double) pub.mainTestScore) / 100));
            holder.scoreView.setVisibility(View.VISIBLE);
        } else {
            holder.scoreView.setText(null);
            holder.scoreView.setVisibility(View.INVISIBLE);
        }
    }
}
