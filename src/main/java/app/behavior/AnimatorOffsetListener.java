/*
 * Copies each animation frame's value into a ValueTarget. The animator must produce Float values,
 * or the cast fails.
 */
package app.behavior;

import android.animation.ValueAnimator;

import util.ValueTarget;

public final class AnimatorOffsetListener implements ValueAnimator.AnimatorUpdateListener {
   public final ValueTarget target;

   public AnimatorOffsetListener(ValueTarget target) {
      this.target = target;
   }

   @Override
   public final void onAnimationUpdate(ValueAnimator animator) {
      this.target.setValue((Float) animator.getAnimatedValue());
   }
}
