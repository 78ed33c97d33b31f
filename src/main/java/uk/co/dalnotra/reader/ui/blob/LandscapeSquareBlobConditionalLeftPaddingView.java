package uk.co.dalnotra.reader.ui.blob;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.reader.AppUtils;

/**
 * Spacer view that collapses to zero size unless the display is wide
 * (aspect ratio of at least 1.5).
 */
public class LandscapeSquareBlobConditionalLeftPaddingView extends View
{
	public LinearLayout.LayoutParams fullLayoutParams;
	public LinearLayout.LayoutParams hiddenLayoutParams;

	public LandscapeSquareBlobConditionalLeftPaddingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		fullLayoutParams = new LinearLayout.LayoutParams(context, attrs);
		hiddenLayoutParams = new LinearLayout.LayoutParams(0, 0, 0f);
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Point display = AppUtils.getDisplaySize(this);
		float aspectRatio = (float) display.x / (float) display.y;

		// Ratios below 1.5, e.g. 1280x1024 at 1.25, collapse the spacer. 1920x1080 at 1.78 keeps
		// it.
		if (aspectRatio < 1.5f) {
			// on portrait or narrow landscape screens, collapse the spacer to zero size
			setLayoutParams(hiddenLayoutParams);

			// Exact zero specs force a 0x0 measurement whatever the XML size says.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);

		} else {

			// on wide landscape screens, keep the layout params from the XML attributes
			setLayoutParams(fullLayoutParams);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
