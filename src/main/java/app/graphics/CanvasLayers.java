/*
 * Wraps Canvas.saveLayerAlpha so callers can make one call on every SDK level. Above Lollipop it
 * uses the overload without flags; otherwise it passes ALL_SAVE_FLAG.
 */
package app.graphics;

import android.graphics.Canvas;
import android.os.Build;

public final class CanvasLayers {

  public static int saveLayerAlphaCompat(Canvas canvas,
                                         float left,
                                         float top,
                                         float right,
                                         float bottom,
                                         int alpha) {
    // The test is strictly greater, so Lollipop itself takes the flagged overload. Either branch
    // returns the save count for restoreToCount.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
      return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
    } else {
      return canvas.saveLayerAlpha(left, top, right, bottom, alpha, Canvas.ALL_SAVE_FLAG);
    }
  }
}
