package uk.co.dalnotra.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * SurfaceView that keeps the aspect ratio of the video shown in it, as large as fits in the space
 * offered. Until videoWidth and videoHeight are known it fills that space.
 */
public class AspectRatioSurfaceView extends SurfaceView {
    public int videoWidth = 0;
    public int videoHeight = 0;

    public AspectRatioSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // A zero in either size means the video size is not known yet, so the whole space is
        // taken.
        if (videoWidth > 0 && videoHeight > 0) {
            // Wider than the space: full width, reduced height; otherwise full height, reduced width.
            if ((long) videoWidth * height > (long) width * videoHeight) {
                // Long products avoid int overflow in the comparison. Example: video 1920x1080 in
                // a 1000x1000 space gives width 1000, height 1000*1080/1920 = 562.
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
