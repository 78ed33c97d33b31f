/*
 * Forwards a click on a completed-publication row to the adapter's listener, passing the code the
 * row's holder was last bound to.
 */
package app.library.tabs;

import android.view.View;

import androidx.annotation.NonNull;

public final class CompletedItemClickListener implements android.view.View.OnClickListener {

    public final CompletedPublicationAdapter adapter;

    public final CompletedPublicationAdapter.ViewHolder holder;

    public CompletedItemClickListener(@NonNull CompletedPublicationAdapter adapter, @NonNull CompletedPublicationAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        // Read at click time because recycled holders are rebound to other publications; a holder
        // not yet bound has null and the click is ignored.
        String publicationCode = holder.publicationCode;
        if (publicationCode != null) {
            adapter.listener.onPublicationClick(publicationCode);
        }
    }
}
