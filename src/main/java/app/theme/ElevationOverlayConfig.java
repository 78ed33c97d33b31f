/*
 * Reads the theme's elevation-overlay settings and the screen density once, from the given
 * context, into final fields. A flag, two colours and the density are fixed at construction and do
 * not follow later theme changes.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

import uk.nimbl.hackneyvs.R;

public final class ElevationOverlayConfig {
    public final float density;
    public final int surfaceColor;
    public final boolean enabled;
    public final int overlayColor;

    public ElevationOverlayConfig(Context context) {
        TypedValue typedValue = MaterialAttributes.resolve(context, R.attr.elevationOverlayEnabled);
        // Enabled only when the attribute resolves to a boolean with a non-zero value; a missing
        // or non-boolean attribute counts as disabled.
        this.enabled = typedValue != null
                && typedValue.type == TypedValue.TYPE_INT_BOOLEAN
                && typedValue.data != 0;
        // Each colour falls back to transparent when the theme does not define the attribute.
        this.overlayColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, Color.TRANSPARENT);
        this.surfaceColor = MaterialColors.getColor(context, R.attr.colorSurface, Color.TRANSPARENT);
        this.density = context.getResources().getDisplayMetrics().density;
    }
}
