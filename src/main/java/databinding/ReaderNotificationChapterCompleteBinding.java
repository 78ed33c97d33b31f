/*
 * Holds one chapter-complete notification's root frame, inner container and text view, set once by
 * the constructor and never reassigned.
 */
package databinding;

import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Views of layout reader_notification_chapter_complete.
 */
public final class ReaderNotificationChapterCompleteBinding {
    public final FrameLayout rootView;
    public final FrameLayout container;
    public final TextView text;

    /**
     * Stores the views as passed, with no lookup or inflation of its own.
     */
    public ReaderNotificationChapterCompleteBinding(FrameLayout rootView, FrameLayout container, TextView text) {
        this.rootView = rootView;
        this.container = container;
        this.text = text;
    }
}
