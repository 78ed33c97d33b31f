/*
 * Holds one publication-complete notification's views: root frame, inner container, headline and
 * detail text and a tick image, each in a final field set once.
 */
package databinding;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of layout reader_notification_publication_complete.
 */
public final class ReaderNotificationPublicationCompleteBinding {
    public final FrameLayout rootView;
    public final FrameLayout container;
    public final TextView textDetail;
    public final TextView textHeadline;
    public final ImageView tickLogo;

    /**
     * Parameters run root, container, detail, headline, tick; detail comes before headline, so
     * passing the two TextViews swapped compiles but binds the wrong text.
     */
    public ReaderNotificationPublicationCompleteBinding(FrameLayout rootView, FrameLayout container,
            TextView textDetail, TextView textHeadline, ImageView tickLogo) {
        this.rootView = rootView;
        this.container = container;
        this.textDetail = textDetail;
        this.textHeadline = textHeadline;
        this.tickLogo = tickLogo;
    }
}
