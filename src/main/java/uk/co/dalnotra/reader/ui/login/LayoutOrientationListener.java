package uk.co.dalnotra.reader.ui.login;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * Attach as a listener to the list of links to stack them vertically
 * when they are wider than the frame.
 */
public final class LayoutOrientationListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final LinearLayout layout;
    public final View view;

    public LayoutOrientationListener(LinearLayout layout, View view) {
        this.layout = layout;
        this.view = view;
    }

    @Override
    public final void onGlobalLayout() {
        // This listener only runs once.
        this.layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // There is now a measured width
        if (this.layout.getMeasuredWidth() > this.view.getMeasuredWidth()) {
            // The links are wider than the frame, so stack them vertically
            this.layout.setOrientation(LinearLayout.VERTICAL);
            // Ensure there is at least one element before calling getChildAt
            if (this.layout.getChildCount() > 0) {
                // Height of the first element
                int menuHeight = this.layout.getChildAt(0).getHeight();
                // Right and bottom padding
                // set the padding
                this.layout.setPadding(0, 0, menuHeight, menuHeight);
            }
        }
    }
}
