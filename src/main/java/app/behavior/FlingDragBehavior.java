/*
 * Lets the user drag a child up and down by changing its vertical offset and fling it with an
 * OverScroller. A FlingRunnable steps the fling on each animation frame. Touch interception claims
 * a gesture on down when canDragView allows it and the touch is inside the child, or on a move
 * past the touch slop while dragging. onTouchEvent then moves the offset by the finger delta
 * within getMaxDragOffset to 0, and on up flings between minus getDragRange and 0. The pointer id,
 * last y, velocity tracker, scroller and runnable are shared by these calls. canDragView returns
 * false by default, so nothing drags unless a subclass overrides it.
 */
package app.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import androidx.core.math.MathUtils;

public abstract class FlingDragBehavior<V extends View> extends ViewOffsetBehavior<V> {
   public FlingRunnable flingRunnable;
   public OverScroller scroller;
   public boolean isBeingDragged;
   public int lastTouchY;
   public VelocityTracker velocityTracker;
   public int activePointerId = MotionEvent.INVALID_POINTER_ID;
   /**
    * A value of -1 means the slop has not been read yet. It is fetched on the first intercept
    * call.
    */
   public int touchSlop = -1;

   public FlingDragBehavior() {
   }

   public FlingDragBehavior(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public boolean canDragView(V child) {
      return false;
   }

   public final int scrollBy(CoordinatorLayout parent, V child, int dy, int minOffset, int maxOffset) {
      // A positive dy, meaning the finger moved up, lowers the offset. For example, an offset of
      // -10 with dy 5 targets -15.
      return this.scrollAndClamp(parent, child, this.getTopOffset() - dy, minOffset, maxOffset);
   }

   public final int scrollTo(CoordinatorLayout parent, V child, int newOffset) {
      // The extreme bounds make the clamp a no-op, so fling positions are applied as given.
      return this.scrollAndClamp(parent, child, newOffset, Integer.MIN_VALUE, Integer.MAX_VALUE);
   }

   /**
    * Returns how far the offset moved, as current minus new. For example, current -20, new -50,
    * min -100 and max 0 set -50 and return 30. It returns 0 without moving when min is 0, when the
    * current offset is outside the range, or when nothing changes.
    */
   public int scrollAndClamp(CoordinatorLayout parent, V child, int newOffset, int minOffset, int maxOffset) {
      int currentOffset = this.getTopAndBottomOffset();
      if (minOffset != 0 && currentOffset >= minOffset && currentOffset <= maxOffset) {
         newOffset = MathUtils.clamp(newOffset, minOffset, maxOffset);
         if (currentOffset != newOffset) {
            this.setTopAndBottomOffset(newOffset);
            return currentOffset - newOffset;
         }
      }

      return 0;
   }

   @Override
   public final boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
      if (this.touchSlop < 0) {
         this.touchSlop = ViewConfiguration.get(parent.getContext()).getScaledTouchSlop();
      }

      // While already dragging, a move past the slop claims the gesture from the child.
      if (event.getActionMasked() == MotionEvent.ACTION_MOVE && this.isBeingDragged) {
         int pointerId = this.activePointerId;
         if (pointerId == MotionEvent.INVALID_POINTER_ID) {
            return false;
         }

         int pointerIndex = event.findPointerIndex(pointerId);
         // -1 means the tracked pointer is not in this event.
         if (pointerIndex == -1) {
            return false;
         }

         int y = (int) event.getY(pointerIndex);
         if (Math.abs(y - this.lastTouchY) > this.touchSlop) {
            this.lastTouchY = y;
            return true;
         }
      }

      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
         // Each down starts a new gesture with no tracked pointer.
         this.activePointerId = MotionEvent.INVALID_POINTER_ID;
         int x = (int) event.getX();
         int y = (int) event.getY();
         boolean canDrag;
         if (this.canDragView(child) && parent.isPointInChildBounds(child, x, y)) {
            canDrag = true;
         } else {
            canDrag = false;
         }

         this.isBeingDragged = canDrag;
         if (canDrag) {
            this.lastTouchY = y;
            this.activePointerId = event.getPointerId(0);
            // Obtained once per gesture and recycled on up or cancel.
            if (this.velocityTracker == null) {
               this.velocityTracker = VelocityTracker.obtain();
            }

            OverScroller currentScroller = this.scroller;
            // Touching during a running fling stops it and claims the gesture at once.
            if (currentScroller != null && !currentScroller.isFinished()) {
               this.scroller.abortAnimation();
               return true;
            }
         }
      }

      // Movements are recorded even when not intercepting, so the velocity is known on up.
      VelocityTracker tracker = this.velocityTracker;
      if (tracker != null) {
         tracker.addMovement(event);
      }

      return false;
   }

   @Override
   public final boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
      boolean flung = false;
      switch (event.getActionMasked()) {
      case MotionEvent.ACTION_UP:
         if (this.velocityTracker != null) {
            this.velocityTracker.addMovement(event);
            // Units of 1000 give velocity in pixels per second.
            this.velocityTracker.computeCurrentVelocity(1000);
            float yVelocity = this.velocityTracker.getYVelocity(this.activePointerId);
            int minOffset = -this.getDragRange(child);
            // Any earlier fling is removed so two runnables never step the same scroller.
            if (this.flingRunnable != null) {
               child.removeCallbacks(this.flingRunnable);
               this.flingRunnable = null;
            }

            if (this.scroller == null) {
               this.scroller = new OverScroller(child.getContext());
            }

            // The fling starts from the current offset and y is bounded to minus the drag range
            // and 0. For example, a height of 300 gives -300 to 0.
            this.scroller.fling(0, this.getTopAndBottomOffset(), 0, Math.round(yVelocity), 0, 0, minOffset, 0);
            // If the scroller has nothing to animate, the fling ends right away.
            if (this.scroller.computeScrollOffset()) {
               FlingRunnable runnable = new FlingRunnable(parent, child);
               this.flingRunnable = runnable;
               child.postOnAnimation(runnable);
            } else {
               this.onFlingFinished(parent, child);
            }

            flung = true;
         }
         // an ended gesture is reset just like a cancelled one
      case MotionEvent.ACTION_CANCEL:
         this.isBeingDragged = false;
         this.activePointerId = MotionEvent.INVALID_POINTER_ID;
         if (this.velocityTracker != null) {
            // After recycling, the field is null, so the addMovement below is skipped for this
            // event.
            this.velocityTracker.recycle();
            this.velocityTracker = null;
         }
         break;
      case MotionEvent.ACTION_MOVE:
         int pointerIndex = event.findPointerIndex(this.activePointerId);
         if (pointerIndex == -1) {
            return false;
         }

         int y = (int) event.getY(pointerIndex);
         // A finger moving up 20 px gives dy 20, which lowers the offset by 20.
         int dy = this.lastTouchY - y;
         this.lastTouchY = y;
         // By default the drag range is minus the child height to 0.
         this.scrollBy(parent, child, dy, this.getMaxDragOffset(child), 0);
         break;
      case MotionEvent.ACTION_POINTER_UP:
         int newPointerIndex;
         // The other of the first two pointers takes over. When a pointer at index 2 or higher
         // lifts, index 0 takes over.
         if (event.getActionIndex() == 0) {
            newPointerIndex = 1;
         } else {
            newPointerIndex = 0;
         }

         this.activePointerId = event.getPointerId(newPointerIndex);
         // Adding 0.5 before the int cast rounds a positive y to the nearest pixel.
         this.lastTouchY = (int) (event.getY(newPointerIndex) + 0.5F);
         break;
      default:
         break;
      }

      if (this.velocityTracker != null) {
         this.velocityTracker.addMovement(event);
      }

      // Consumes the event while dragging, or on the up that started a fling.
      return this.isBeingDragged || flung;
   }

   public int getMaxDragOffset(V child) {
      return -child.getHeight();
   }

   public int getDragRange(V child) {
      return child.getHeight();
   }

   public int getTopOffset() {
      return this.getTopAndBottomOffset();
   }

   public void onFlingFinished(CoordinatorLayout parent, V child) {
   }

   public final class FlingRunnable implements Runnable {
      public final CoordinatorLayout parent;
      public final V view;

      public FlingRunnable(CoordinatorLayout parent, V view) {
         this.parent = parent;
         this.view = view;
      }

      @Override
      public final void run() {
         // The fling stops quietly if the scroller has been cleared.
         if (this.view != null && FlingDragBehavior.this.scroller != null) {
            if (FlingDragBehavior.this.scroller.computeScrollOffset()) {
               FlingDragBehavior.this.scrollTo(this.parent, this.view, FlingDragBehavior.this.scroller.getCurrY());
               // Reposts itself each frame until the scroller finishes, then calls onFlingFinished
               // once.
               this.view.postOnAnimation(this);
            } else {
               FlingDragBehavior.this.onFlingFinished(this.parent, this.view);
            }
         }

      }
   }
}
