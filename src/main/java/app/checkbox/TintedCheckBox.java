/*
 * Builds a check box whose button tint comes either from the buttonTint attribute or from a color
 * list derived from the theme's colorControlActivated, colorSurface and colorOnSurface. The
 * constructor reads both attributes through a context wrapped with the material theme overlay.
 * When useMaterialThemeColors is set and no tint is present by the time the view is attached,
 * onAttachedToWindow applies the theme list. setUseMaterialThemeColors can switch that list on or
 * off later. The theme-derived list is built once and cached in tintList.
 */
package app.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import uk.nimbl.hackneyvs.R;

/**
 * Check box that can tint its button with colors taken from the current theme.
 */
public final class TintedCheckBox extends AppCompatCheckBox {

    /**
     * The four state sets are, in order: enabled and checked, enabled and unchecked, disabled and
     * checked, disabled and unchecked. getMaterialThemeColorsTintList fills its colors by the same
     * index, so reordering these rows changes which color goes with which state.
     */
    public static final int[][] COLOR_STATES = {
            new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}};

    @Nullable
    public ColorStateList tintList;
    public boolean useThemeTint;

    public TintedCheckBox(Context context, @Nullable AttributeSet attrs) {
        // The context passed to super is wrapped with the material theme overlay, so the
        // attributes read below through getContext() see the overlay's theme.
        super(MaterialThemeOverlay.wrap(
                context, attrs, R.attr.checkboxStyle,
                R.style.Widget_MaterialComponents_CompoundButton_CheckBox
        ), attrs, R.attr.checkboxStyle);

        Context themedContext = getContext();
        TypedArray typedArray = ThemeEnforcement.obtainStyledAttributes(
                themedContext, attrs, R.styleable.MaterialCheckBox, R.attr.checkboxStyle,
                R.style.Widget_MaterialComponents_CompoundButton_CheckBox
        );

        // MaterialCheckBox_buttonTint holds the button tint. It is applied only when set, so the
        // tint from the style or superclass stays otherwise.
        if (typedArray.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
            ColorStateList buttonTintList = MaterialResources.getColorStateList(themedContext, typedArray, R.styleable.MaterialCheckBox_buttonTint);
            CompoundButtonCompat.setButtonTintList(this, buttonTintList);
        }

        // MaterialCheckBox_useMaterialThemeColors holds the theme tint switch. It defaults to false
        // when the attribute is absent.
        useThemeTint = typedArray.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);

        // The typed array is released here, so no attribute may be read from it after this line.
        typedArray.recycle();
    }

    /**
     * Builds the list only when tintList is null and reuses it after that, so a later theme change
     * is not picked up unless tintList is cleared. Each color is the overlay color composited over
     * colorSurface at the given alpha fraction. Enabled and checked uses colorControlActivated at
     * full strength. Enabled and unchecked uses colorOnSurface at 54%. Both disabled states use
     * colorOnSurface at 38%, whether checked or not.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (tintList == null) {
            int[][] states = COLOR_STATES;
            int[] colors = new int[(int) states.length];

            int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);
            int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
            colors[0] = MaterialColors.layer(colorSurface, colorControlActivated, 1);
            colors[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54F);
            colors[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38F);
            colors[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38F);
            tintList = new ColorStateList(states, colors);
        }
        return tintList;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The theme tint is applied only when no tint list is set, so a buttonTint applied in the
        // constructor takes precedence over useMaterialThemeColors.
        if (useThemeTint && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useThemeTint) {
        this.useThemeTint = useThemeTint;
        // Passing false sets the button tint list to null, which also removes a tint that came
        // from buttonTint.
        CompoundButtonCompat.setButtonTintList(this, useThemeTint ? getMaterialThemeColorsTintList() : null);
    }
}
