/*
 * On each animation frame, resizes the ripple image to a square of the animated pixel size,
 * centred in its parent.
 */
package reader.notification;

import android.animation.ValueAnimator;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

public final class RippleSizeListener implements ValueAnimator.AnimatorUpdateListener {
    public final ImageView ripple;

    public RippleSizeListener(ImageView ripple) {
        this.ripple = ripple;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The new params force a relayout every frame. FrameLayout.LayoutParams with
        // Gravity.CENTER assumes the parent is a FrameLayout, so the ripple grows outward from its
        // middle.
        ripple.setLayoutParams(new FrameLayout.LayoutParams(((Integer)animation.getAnimatedValue()).intValue(),
                ((Integer)animation.getAnimatedValue()).intValue(), Gravity.CENTER));
    }
}
