package pager;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import java.util.HashMap;

import uk.nimbl.hackneyvs.R;

/**
 * Builds the icons shown for pagemarks and notes beside a page.
 */
public final class PagemarkIcons {
  // Layers a tinted icon, centred within the icon size, over a background drawable.

  public static Drawable createPagemarkIcon(Context context, int drawableId, int bgId) {
    int iconColor = ContextCompat.getColor(context, R.color.material_primary);

    int iconSize = context.getResources()
        .getDimensionPixelSize(R.dimen.pager_note_or_pagemark_icon_size);

    // Both resources are loaded fresh here, and the foreground is mutated below so the tint does
    // not reach other users of that drawable.
    Drawable bg = AppCompatResources.getDrawable(context, bgId);
    Drawable src = AppCompatResources.getDrawable(context, drawableId);

    // Colorise it to fit with the prevailing UI colour.
    src.mutate();
    src.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    // Centres the icon in the square; for example size 48 and intrinsic width 24 gives 12 px on
    // every side. An icon wider than the size gives a negative inset.
    int pad = (iconSize - src.getIntrinsicWidth()) / 2;
    Drawable[] layers = {bg, src};

    LayerDrawable ld = new LayerDrawable(layers);

    // Set the padding for the pagemark icon.
    ld.setLayerInset(1, pad, pad, pad, pad);

    return ld;
  }

  // Cache of icon drawables - one per pagemark.

  public static final class IconCache {
    public Context context;
    public HashMap cache;

    public IconCache(Context context) {
      this.context = context;
      cache = new HashMap<>();
    }
  }

}
