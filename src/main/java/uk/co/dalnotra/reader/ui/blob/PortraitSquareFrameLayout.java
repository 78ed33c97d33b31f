/*
 * Supplies AspectFrameLayout's maximum size as the smaller of the full display width and three
 * quarters of the display height. A 1080x1920 display gives min(1080, 1440) = 1080.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;

import app.blob.AspectFrameLayout;

public class PortraitSquareFrameLayout extends AspectFrameLayout
{
	public PortraitSquareFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public final int getMaxSize(Point displaySize)
	{
		return Math.min(displaySize.x, 3 * displaySize.y / 4);
	}
}
