/*
 * Measures constraint-layout widgets through a host BasicMeasure.Measurer, and lays out a
 * container at a given size. measureWidget copies a widget's behaviours and size into the shared
 * MeasureState and passes them to host.measure through the reused hostMeasure. It then writes the
 * measured size and baseline back to the widget. collectMatchWidgets gathers MATCH_CONSTRAINT
 * children, and performLayout sizes the container and runs the layout field's layout.
 */
package measure;

import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.core.widgets.analyzer.BasicMeasure;

import java.util.ArrayList;

public final class ConstraintMeasurer {
   public final ArrayList<ConstraintWidget> matchWidgets = new ArrayList<>();
   public ConstraintWidgetContainer layout;
   /**
    * Reused by every measureWidget call, so it holds only the latest widget's values.
    */
   public ConstraintMeasurer.MeasureState measure = new ConstraintMeasurer.MeasureState();
   public final BasicMeasure.Measure hostMeasure = new BasicMeasure.Measure();

   public final boolean measureWidget(BasicMeasure.Measurer host, ConstraintWidget widget, int layoutPass) {
      ConstraintWidget.DimensionBehaviour[] behaviors = widget.mListDimensionBehaviors;
      // Behaviours are kept as ints here: the DimensionBehaviour ordinal + 1 (3 = MATCH_CONSTRAINT).
      this.measure.horizontalBehavior = behaviors[0].ordinal() + 1;
      this.measure.verticalBehavior = behaviors[1].ordinal() + 1;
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
      // MATCH_CONSTRAINT on an axis together with a positive dimension ratio marks that axis as
      // ratio-sized.
      if (horizontalMatch && widget.mDimensionRatio > 0.0F) {
         horizontalRatio = true;
      } else {
         horizontalRatio = false;
      }

      boolean verticalRatio;
      if (verticalMatch && widget.mDimensionRatio > 0.0F) {
         verticalRatio = true;
      } else {
         verticalRatio = false;
      }

      // With the ratio already resolved for that axis, the axis is measured as FIXED (1, ordinal 0
      // + 1) at its current size.
      if (horizontalRatio && widget.mResolvedMatchConstraintDefault[0] == ConstraintWidget.MATCH_CONSTRAINT_RATIO_RESOLVED) {
         this.measure.horizontalBehavior = 1;
      }

      if (verticalRatio && widget.mResolvedMatchConstraintDefault[1] == ConstraintWidget.MATCH_CONSTRAINT_RATIO_RESOLVED) {
         this.measure.verticalBehavior = 1;
      }
      
      BasicMeasure.Measure m = this.hostMeasure;
      // Converts ordinal + 1 back to the enum; e.g. 3 maps to values()[2], MATCH_CONSTRAINT.
      m.horizontalBehavior = ConstraintWidget.DimensionBehaviour.values()[this.measure.horizontalBehavior - 1];
      m.verticalBehavior = ConstraintWidget.DimensionBehaviour.values()[this.measure.verticalBehavior - 1];
      m.horizontalDimension = this.measure.width;
      m.verticalDimension = this.measure.height;
      m.measuredNeedsSolverPass = this.measure.measuredChanged;
      m.measureStrategy = this.measure.layoutPass;
      // The host fills in the measured size and baseline, and whether a solver pass is needed. The
      // method returns that flag.
      host.measure(widget, m);
      this.measure.measuredWidth = m.measuredWidth;
      this.measure.measuredHeight = m.measuredHeight;
      this.measure.hasBaseline = m.measuredHasBaseline;
      this.measure.baseline = m.measuredBaseline;
      this.measure.measuredChanged = m.measuredNeedsSolverPass;
      widget.setWidth(this.measure.measuredWidth);
      widget.setHeight(this.measure.measuredHeight);
      widget.setHasBaseline(this.measure.hasBaseline);
      widget.setBaselineDistance(this.measure.baseline);
      this.measure.layoutPass = 0;
      return this.measure.measuredChanged;
   }

   public final void performLayout(ConstraintWidgetContainer container, int optimizationLevel, int width, int height) {
      int minWidth = container.getMinWidth();
      int minHeight = container.getMinHeight();
      // The minimums are cleared while the size is set and restored afterwards.
      // ConstraintWidget.setWidth/setHeight raise a value below the minimum, so this step lets the
      // exact size apply.
      container.setMinWidth(0);
      container.setMinHeight(0);
      container.setWidth(width);
      container.setHeight(height);
      container.setMinWidth(minWidth);
      container.setMinHeight(minHeight);
      // The pass and layout run on the layout field, not on the container argument.
      this.layout.setPass(optimizationLevel);
      this.layout.layout();
   }

   public final void collectMatchWidgets(ConstraintWidgetContainer container) {
      this.matchWidgets.clear();
      int count = container.mChildren.size();

      for(int i = 0; i < count; ++i) {
         ConstraintWidget child = container.mChildren.get(i);
         if (child.mListDimensionBehaviors[0] == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT
               || child.mListDimensionBehaviors[1] == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
            this.matchWidgets.add(child);
         }
      }

      // Marks the container's dependency graph for rebuilding once the children are scanned.
      container.invalidateGraph();
   }

   public ConstraintMeasurer(ConstraintWidgetContainer layout) {
      this.layout = layout;
   }

   /**
    * Holds one measurement; the behaviour fields keep DimensionBehaviour ordinal + 1.
    */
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
