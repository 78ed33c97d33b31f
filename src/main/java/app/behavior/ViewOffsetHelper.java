/*
 * Keeps a view at its last layout position plus the wanted offsets by moving it only by the gap
 * between the wanted offset and its current shift.
 */
package app.behavior;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class ViewOffsetHelper {
   public int layoutTop;
   public int layoutLeft;
   public int offsetTop;
   public int offsetLeft;
   public final View view;

   public ViewOffsetHelper(View view) {
      this.view = view;
   }

   public final void applyOffsets() {
      // For example, with layoutTop 100, a current top of 110 and offsetTop 30, the view moves 20
      // to a top of 130.
      ViewCompat.offsetTopAndBottom(this.view, this.offsetTop - (this.view.getTop() - this.layoutTop));
      ViewCompat.offsetLeftAndRight(this.view, this.offsetLeft - (this.view.getLeft() - this.layoutLeft));
   }
}
