/*
 * Caps a FrameLayout's size at a maximum that each subclass derives from the display size, turning
 * loose width and height specs into exact ones before FrameLayout measures its children.
 */
package app.blob;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.reader.AppUtils;

public abstract class AspectFrameLayout extends FrameLayout {
    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the largest size in pixels this view may take when its parent leaves the size open;
     * it is called on every measure pass.
     */
    public abstract int getMaxSize(Point displaySize);

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int maxViewSize = getMaxSize(AppUtils.getDisplaySize(this));

        // AT_MOST 800 with a maximum of 600 becomes EXACTLY 600, and UNSPECIFIED becomes EXACTLY
        // 600; an EXACTLY spec passes through unchanged, so a fixed parent size can exceed the
        // maximum.
        if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, maxViewSize);
            widthMode = MeasureSpec.EXACTLY;
        } else if (widthMode == MeasureSpec.UNSPECIFIED) {
            width = maxViewSize;
            widthMode = MeasureSpec.EXACTLY;
        }

        if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, maxViewSize);
            heightMode = MeasureSpec.EXACTLY;
        } else if (heightMode == MeasureSpec.UNSPECIFIED) {
            height = maxViewSize;
            heightMode = MeasureSpec.EXACTLY;
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
    }
}
