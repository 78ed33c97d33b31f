/*
 * Places a child directly below an anchor view that a subclass picks from the child's
 * dependencies. The child is sized to the parent height less the anchor's measured height plus
 * getAnchorHeight. Both measuring and layout look up the anchor again, and without one they fall
 * back to CoordinatorLayout defaults. After layout the child moves up by an offset scaled from
 * getOverlapRatio and verticalOffsetRange. overlayOffset keeps the gap between the child's
 * gravity-placed top and the anchor's bottom.
 */
package app.behavior;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import androidx.core.math.MathUtils;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

public abstract class DependentOffsetBehavior extends ViewOffsetBehavior<View> {
   public int verticalOffsetRange;
   public final Rect tempRect = new Rect();
   public final Rect layoutRect = new Rect();
   public int overlayOffset = 0;

   public DependentOffsetBehavior() {
   }

   public DependentOffsetBehavior(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public abstract View findAnchorView(List<View> dependencies);

   @Override
   public final boolean onMeasureChild(CoordinatorLayout parent, View child, int widthSpec, int widthUsed, int heightSpec, int heightUsed) {
      int height = child.getLayoutParams().height;
      // Only match_parent and wrap_content heights are handled. Fixed heights return false and are
      // measured normally.
      if (height == ViewGroup.LayoutParams.MATCH_PARENT || height == ViewGroup.LayoutParams.WRAP_CONTENT) {
         View anchor = this.findAnchorView(parent.getDependencies(child));
         if (anchor != null) {
            int size = View.MeasureSpec.getSize(heightSpec);
            if (size > 0) {
               // For an anchor that fits system windows, the top and bottom insets are added back
               // to the available height.
               if (anchor.getFitsSystemWindows()) {
                  WindowInsetsCompat insets = parent.getLastWindowInsets();
                  if (insets != null) {
                     int top = insets.getSystemWindowInsetTop();
                     size += insets.getSystemWindowInsetBottom() + top;
                  }
               }
            } else {
               // A zero size, as from an unspecified spec, falls back to the parent's height.
               size = parent.getHeight();
            }

            int anchorHeight = this.getAnchorHeight(anchor);
            int mode;
            if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
               mode = View.MeasureSpec.EXACTLY;
            } else {
               mode = View.MeasureSpec.AT_MOST;
            }

            // For example, a size of 1000, an anchor measured at 200 and getAnchorHeight 200 give
            // 1000. A subclass returning 80 gives 880. match_parent measures exactly, and
            // wrap_content measures at most that height.
            parent.onMeasureChild(child, widthSpec, widthUsed, View.MeasureSpec.makeMeasureSpec(anchorHeight + size - anchor.getMeasuredHeight(), mode), heightUsed);
            return true;
         }
      }

      return false;
   }

   @Override
   public final void layoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
      View anchor = this.findAnchorView(parent.getDependencies(child));
      int offset = 0;
      if (anchor != null) {
         CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
         Rect available = this.tempRect;
         // The area starts at the anchor's bottom, and its bottom is pushed down by the same
         // amount, so its height is the parent's content height less the margins.
         available.set(parent.getPaddingLeft() + params.leftMargin, anchor.getBottom() + params.topMargin, parent.getWidth() - parent.getPaddingRight() - params.rightMargin, parent.getHeight() + anchor.getBottom() - parent.getPaddingBottom() - params.bottomMargin);
         WindowInsetsCompat insets = parent.getLastWindowInsets();
         // Side insets are applied only when the parent fits system windows and the child does
         // not.
         if (insets != null && parent.getFitsSystemWindows() && !child.getFitsSystemWindows()) {
            available.left += insets.getSystemWindowInsetLeft();
            available.right -= insets.getSystemWindowInsetRight();
         }

         Rect out = this.layoutRect;
         int gravity = params.gravity;
         if (gravity == 0) {
            gravity = Gravity.START | Gravity.TOP;
         }

         Gravity.apply(gravity, child.getMeasuredWidth(), child.getMeasuredHeight(), available, out, layoutDirection);
         // The child is placed higher by the overlap offset, from 0 up to verticalOffsetRange.
         offset = this.getVerticalOffsetForView(anchor);
         child.layout(out.left, out.top - offset, out.right, out.bottom - offset);
         // Measured before the shift, so with top gravity this equals the top margin. For example,
         // a topMargin of 8 gives 8.
         offset = out.top - anchor.getBottom();
      } else {
         // Without an anchor, the default layout applies and overlayOffset becomes 0.
         parent.onLayoutChild(child, layoutDirection);
      }

      this.overlayOffset = offset;
   }

   public final int getVerticalOffsetForView(View anchor) {
      if (this.verticalOffsetRange == 0) {
         return 0;
      } else {
         float ratio = this.getOverlapRatio(anchor);
         int range = this.verticalOffsetRange;
         // For example, a ratio of 0.5 with range 100 gives 50, a ratio of 1.5 is clamped to 100,
         // and a negative ratio gives 0.
         return MathUtils.clamp((int) (ratio * (float) range), 0, range);
      }
   }

   public float getOverlapRatio(View anchor) {
      // The default ratio of 1 uses the full range.
      return 1.0F;
   }

   public int getAnchorHeight(View anchor) {
      return anchor.getMeasuredHeight();
   }
}
