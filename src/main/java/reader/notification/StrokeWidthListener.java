/*
 * On each frame, sets a GradientDrawable's stroke to the animated pixel width.
 */
package reader.notification;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

public final class StrokeWidthListener implements ValueAnimator.AnimatorUpdateListener {
    public final GradientDrawable gradient;

    public StrokeWidthListener(GradientDrawable drawable) {
        gradient = drawable;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // setStroke takes the colour together with the width, so white is reapplied on every
        // frame.
        gradient.setStroke(((Integer)animation.getAnimatedValue()).intValue(), Color.WHITE);
    }
}
