package app.theme;

import android.content.Context;
import android.util.TypedValue;

import common.ExecutorHolder;

import styles.ThemeAttributes;

import uk.nimbl.hackneyvs.R;

/**
 * Theme values read once at construction; later theme or configuration changes are not picked up
 * by an existing instance.
 */
public final class ElevationOverlayConfig {
    public final float density;
    public final int surfaceColor;
    public final boolean enabled;
    public final int overlayColor;

    public ElevationOverlayConfig(Context context) {
        TypedValue typedValue = ThemeAttributes.resolve(context, R.attr.elevationOverlayEnabled);
        // Overlay is enabled only when the attribute resolves to a boolean and is true; a missing
        // or non-boolean attribute leaves it disabled.
        this.enabled = typedValue != null
                && typedValue.type == TypedValue.TYPE_INT_BOOLEAN
                && typedValue.data != 0;
        this.overlayColor = ExecutorHolder.resolveColorAttr(context, R.attr.elevationOverlayColor);
        this.surfaceColor = ExecutorHolder.resolveColorAttr(context, R.attr.colorSurface);
        this.density = context.getResources().getDisplayMetrics().density;
    }
}
