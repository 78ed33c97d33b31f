/*
 * Lets CoordinatorLayout, or a subclass's layoutChild, place the child, then reapplies a stored
 * offset through ViewOffsetHelper so the offset survives each relayout. An offset set before the
 * first layout has no helper yet, so it is kept in pendingOffset and applied on that layout.
 */
package app.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class ViewOffsetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
   public ViewOffsetHelper offsetHelper;
   public int pendingOffset = 0;

   public ViewOffsetBehavior() {
   }

   public ViewOffsetBehavior(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
      this.layoutChild(parent, child, layoutDirection);
      if (this.offsetHelper == null) {
         this.offsetHelper = new ViewOffsetHelper(child);
      }

      ViewOffsetHelper helper = this.offsetHelper;
      // Layout moves the view back to its plain position, so this new position becomes the base
      // that offsets are measured from.
      helper.layoutTop = helper.view.getTop();
      helper.layoutLeft = helper.view.getLeft();
      this.offsetHelper.applyOffsets();
      int offset = this.pendingOffset;
      if (offset != 0) {
         ViewOffsetHelper current = this.offsetHelper;
         if (current.offsetTop != offset) {
            current.offsetTop = offset;
            current.applyOffsets();
         }

         // After it is applied, later offsets go straight to the helper.
         this.pendingOffset = 0;
         return true;
      } else {
         return true;
      }
   }

   public void layoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
      parent.onLayoutChild(child, layoutDirection);
   }

   /**
    * Returns true only when a helper exists and the offset changed. Before the first layout, it
    * stores the offset as pending and returns false.
    */
   public final boolean setTopAndBottomOffset(int offset) {
      ViewOffsetHelper helper = this.offsetHelper;
      if (helper != null) {
         if (helper.offsetTop != offset) {
            helper.offsetTop = offset;
            helper.applyOffsets();
            return true;
         }
      } else {
         this.pendingOffset = offset;
      }

      return false;
   }

   public final int getTopAndBottomOffset() {
      ViewOffsetHelper helper = this.offsetHelper;
      // Reports 0 before the first layout, even when a pending offset is waiting.
      return helper != null ? helper.offsetTop : 0;
   }
}
