package com.google.android.material.floatingactionbutton;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import com.google.android.material.shadow.ShadowViewDelegate;

public final class ElevationFabImpl extends FloatingActionButtonImpl
{

    public ElevationFabImpl (FloatingActionButton fab, ShadowViewDelegate shadowViewDelegate)
    {
        super(fab, shadowViewDelegate);
    }

    @Override
    public boolean shouldAddPadding ()
    {
        // True when compat padding is enabled on the delegate, or when ensureMinTouchTargetSize is
        // set and getSizeDimension() is negative.
        return shadowViewDelegate.isCompatPaddingEnabled() || (ensureMinTouchTargetSize && view.getSizeDimension() < 0);
    }



    @Override
    public void getPadding (Rect rect)
    {
        ShadowViewDelegate bearDelegate = shadowViewDelegate;

        boolean legacyPadding = bearDelegate.isCompatPaddingEnabled();
        if (legacyPadding) {
            super.getPadding(rect);
            return;
        }

        boolean noTouchTargetPadding = !ensureMinTouchTargetSize || (view.getSizeDimension() >= 0);
        // Padding is zero unless ensureMinTouchTargetSize is set and getSizeDimension() is negative. In that case it is
        // half the negated size, e.g. -40 gives 20.
        int padding = noTouchTargetPadding ? 0
           : (0 - view.getSizeDimension()) / 2;

        // The same padding goes on all four sides.
        rect.set(padding, padding, padding, padding);

    }


    @Override
    public float getElevation ()
    {
        return view.getElevation();
    }


    @Override
    public void jumpDrawableToCurrentState () { }


    @Override
    public void onCompatShadowChanged ()
    {
        updatePadding();
    }


    @Override
    public void onDrawableStateChanged (int[] state)
    {
        // Only do this for API 21
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) return;

        // translationZ falls back to 0 unless the button is enabled and pressed, focused or
        // hovered. Disabled buttons also lose their elevation.
        float translationZCompensate = 0.0f;
        if (view.isEnabled()) {
            view.setElevation(elevation);
            if (view.isPressed()) {
                translationZCompensate = pressedTranslationZ;
            } else if (view.isFocused() || view.isHovered()) {
                translationZCompensate = hoveredFocusedTranslationZ;
            }
        } else {
            view.setElevation(0.0f);
        }
        view.setTranslationZ(translationZCompensate);

    }


    @Override
    public void onElevationsChanged (float elevation, float hoveredFocused, float pressed)
    {

        // Set the elevation animator
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            // No StateListAnimator is installed on API 21. There, onDrawableStateChanged() sets elevation and
            // translationZ directly from the view state.
            view.refreshDrawableState();
        } else {

            // StateListAnimator uses the first state that matches, so the order of the state sets
            // decides priority. EMPTY_STATE_SET is the catch-all with everything at 0.
            StateListAnimator sla = new StateListAnimator();

            // Animate elevation and translationZ to our values when pressed
            sla.addState(PRESSED_ENABLED_STATE_SET, this.createElevationAnimator(elevation, pressed));
            // Same deal for when focused and hovered
            sla.addState(HOVERED_FOCUSED_ENABLED_STATE_SET, this.createElevationAnimator(elevation, hoveredFocused));
            // Same deal for the remaining focused/hovered states
            sla.addState(FOCUSED_ENABLED_STATE_SET, this.createElevationAnimator(elevation, hoveredFocused));
            sla.addState(HOVERED_ENABLED_STATE_SET, this.createElevationAnimator(elevation, hoveredFocused));

            AnimatorSet set = new AnimatorSet();
            List<Animator> animators = new ArrayList<>();

            animators.add(ObjectAnimator
                    .ofFloat(this.view, "elevation", elevation)
                    .setDuration(0L));

            // On API 22 to 24 an extra 100 ms step holds translationZ at its current value before
            // it drops. That makes the sequence 0 ms, 100 ms and 100 ms, 200 ms in total, against
            // 100 ms on other levels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                animators.add(ObjectAnimator
                        .ofFloat(this.view, View.TRANSLATION_Z, this.view.getTranslationZ())
                        .setDuration(ELEVATION_ANIM_DELAY));
            }

            animators.add(ObjectAnimator
                    .ofFloat(this.view, View.TRANSLATION_Z, 0.0f)
                    .setDuration(ELEVATION_ANIM_DURATION));

            // The animators run one after another, in the order they were added.
            set.playSequentially(animators.toArray(new Animator[0]));
            set.setInterpolator(ELEVATION_ANIM_INTERPOLATOR);
            sla.addState(ENABLED_STATE_SET, set);
            sla.addState(EMPTY_STATE_SET, this.createElevationAnimator(0.0f, 0.0f));
            this.view.setStateListAnimator(sla);
        }


        // Compat padding
        if (this.shouldAddPadding()) {
            updatePadding();
        }

    }


    @Override
    public void onTranslationChanged () { }


    @Override
    public void updateFromViewRotation () { }


    /**
     * Elevation jumps at once (0 ms) while translationZ moves over 100 ms alongside it, both using
     * ELEVATION_ANIM_INTERPOLATOR.
     */
    public Animator createElevationAnimator(float elevation, float translationZ) {
        AnimatorSet set = new AnimatorSet();
        Animator[] animators = new Animator[]{ObjectAnimator.ofFloat(this.view, "elevation", elevation).setDuration(0L), ObjectAnimator.ofFloat(this.view, View.TRANSLATION_Z, translationZ).setDuration(ELEVATION_ANIM_DURATION)};
        set.play(animators[0]).with(animators[1]);
        set.setInterpolator(ELEVATION_ANIM_INTERPOLATOR);
        return set;
    }
}
