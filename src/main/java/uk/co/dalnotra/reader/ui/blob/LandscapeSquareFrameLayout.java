/*
 * Supplies AspectFrameLayout's maximum size as the smaller of three quarters of the display width
 * and the full display height. A 1920x1080 display gives min(1440, 1080) = 1080.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;

import app.blob.AspectFrameLayout;

public class LandscapeSquareFrameLayout extends AspectFrameLayout
{
	public LandscapeSquareFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public final int getMaxSize(Point displaySize)
	{
		return Math.min(3 * displaySize.x / 4, displaySize.y);
	}
}
