package app.library.tabs;

import android.view.View;

/**
 * Passes the code of a clicked publication item to the adapter's listener.
 */
public final class PublicationClickListener implements View.OnClickListener
{
    public final PublicationAdapter adapter;
    public final PublicationAdapter.PublicationViewHolder holder;

    public PublicationClickListener(PublicationAdapter adapter, PublicationAdapter.PublicationViewHolder holder)
    {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view)
    {
        // A holder not yet bound has no code, so a click before binding does nothing.
        if (holder.publicationCode != null)
            adapter.listener.onPublicationClick(holder.publicationCode);
    }
}
