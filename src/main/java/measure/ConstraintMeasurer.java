package measure;

import androidx.constraintlayout.widget.ConstraintLayout;
import widgets.Widget;
import widgets.WidgetContainer;

import java.util.ArrayList;

public final class ConstraintMeasurer {
   public final ArrayList<Widget> matchWidgets = new ArrayList<>();
   public WidgetContainer layout;
   /**
    * One instance is reused by every measureWidget call, so its fields hold the last call's
    * values.
    */
   public ConstraintMeasurer.MeasureState measure = new ConstraintMeasurer.MeasureState();

   /**
    * Copies the widget's behaviours and current size into measure, lets host measure it, and
    * writes the result back. Returns whether the host reported a change.
    */
   public final boolean measureWidget(ConstraintMeasurer.MeasureHost host, Widget widget, int layoutPass) {
      int[] sizes = widget.sizes;
      this.measure.horizontalBehavior = sizes[0];
      this.measure.verticalBehavior = sizes[1];
      this.measure.width = widget.getWidth();
      this.measure.height = widget.getHeight();
      this.measure.measuredChanged = false;
      this.measure.layoutPass = layoutPass;
      boolean horizontalMatch = this.measure.horizontalBehavior == 3;
      boolean verticalMatch;
      if (this.measure.verticalBehavior == 3) {
         verticalMatch = true;
      } else {
         verticalMatch = false;
      }

      boolean horizontalRatio;
      if (horizontalMatch && widget.dimRatio > 0.0F) {
         horizontalRatio = true;
      } else {
         horizontalRatio = false;
      }

      boolean verticalRatio;
      if (verticalMatch && widget.dimRatio > 0.0F) {
         verticalRatio = true;
      } else {
         verticalRatio = false;
      }

      // With a ratio set and behaviour 4 on that axis, the host is given 1 for that axis instead
      // of 3.
      if (horizontalRatio && widget.behaviors[0] == 4) {
         this.measure.horizontalBehavior = 1;
      }

      if (verticalRatio && widget.behaviors[1] == 4) {
         this.measure.verticalBehavior = 1;
      }
      
      ((ConstraintLayout.b_2) host).b(widget, this.measure);
      widget.setWidth(this.measure.measuredWidth);
      widget.setHeight(this.measure.measuredHeight);
      widget.hasBaseline = this.measure.hasBaseline;
      widget.setBaselineDistance(this.measure.baseline);
      // Reset so a later read of measure does not see this pass.
      this.measure.layoutPass = 0;
      return this.measure.measuredChanged;
   }

   public final void performLayout(WidgetContainer container, int optimizationLevel, int width, int height) {
      int minWidth = container.savedWidth;
      int minHeight = container.savedHeight;
      // Keep this order: minimums are cleared, the size is set, then the saved minimums are
      // restored.
      container.setMinWidth(0);
      container.setMinHeight(0);
      container.setWidth(width);
      container.setHeight(height);
      container.setMinWidth(minWidth);
      container.setMinHeight(minHeight);
      this.layout.optimizationLevel = optimizationLevel;
      this.layout.runLayout();
   }

   /**
    * Rebuilt from scratch on each call. A child is listed if either axis has behaviour 3.
    */
   public final void collectMatchWidgets(WidgetContainer container) {
      this.matchWidgets.clear();
      int count = container.children.size();

      for(int i = 0; i < count; ++i) {
         Widget child = container.children.get(i);
         if (child.sizes[0] == 3 || child.sizes[1] == 3) {
            this.matchWidgets.add(child);
         }
      }

      container.updateMatchState();
   }

   public ConstraintMeasurer(WidgetContainer layout) {
      this.layout = layout;
   }

   public interface MeasureHost {
   }

   public static final class MeasureState {
      public int baseline;
      public int height;
      public int horizontalBehavior;
      public boolean hasBaseline;
      public int layoutPass;
      public boolean measuredChanged;
      public int measuredHeight;
      public int measuredWidth;
      public int verticalBehavior;
      public int width;
   }
}
