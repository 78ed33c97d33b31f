/*
 * Builds a pagemark icon as a two-layer LayerDrawable. The background drawable is tinted with the
 * inactive icon colour only under the light theme. The foreground drawable is tinted white and
 * inset on all four sides by the same amount. IconCache only holds a context and two raw maps, and
 * has no methods of its own.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import java.util.HashMap;

import uk.nimbl.hackneyvs.R;

/** Utility class for creating pagemark icons. */
public final class PagemarkIcons {

    /** Create a pagemark icon with the given foreground drawable. */
    public static LayerDrawable makePagemarkIcon(Context context, int fgIconId, boolean lightTheme) {
        // Target width in pixels of the foreground layer, read from a dimension resource. The
        // inset below is derived from it.
        int layerInset = context.getResources().getDimensionPixelSize(R.dimen
            .reader_pagemark_icon_layer_width);
        LayerDrawable icon;

        int iconColor = ContextCompat.getColor(context, R.color.white);

        Drawable bgIcon = AppCompatResources.getDrawable(context, R.drawable.pagemark_icon_bg);
        if (lightTheme) {
            int bgColor = ContextCompat.getColor(context, R.color.material_inactive_icon);
            // mutate() gives this drawable its own state, so the colour filter does not spread to
            // other drawables loaded from the same resource.
            bgIcon.mutate();
            bgIcon.setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
        }

        Drawable fgIcon = AppCompatResources.getDrawable(context, fgIconId);
        fgIcon.mutate();
        // SRC_IN keeps the drawable's alpha shape and replaces its colours with iconColor.
        fgIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        Drawable[] layers = new Drawable[] { bgIcon, fgIcon };

        // Half of the gap between the foreground's intrinsic width and the target width goes on
        // each side. For example, 48 px and 24 px give an inset of 12, and integer division rounds
        // an odd gap down.
        int inset = (fgIcon.getIntrinsicWidth() - layerInset) / 2;
        icon = new LayerDrawable(layers);
        // Index 1 is fgIcon. The background at index 0 keeps no inset.
        icon.setLayerInset(1, inset, inset, inset, inset);
        return icon;
    }

    /** Icon cache holding a context and two maps. */
    public static final class IconCache {
        public Context context;

        public HashMap drawableCache = new HashMap<>();

        public HashMap lightIconCache = new HashMap<>();

        /** Construct an icon cache with the given context. */
        public IconCache(Context context) {
            this.context = context;
        }
    }
}
