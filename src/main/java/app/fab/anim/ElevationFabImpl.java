package app.fab.anim;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButtonImpl;

import java.util.ArrayList;
import java.util.List;

import shadow.ShadowViewDelegate;

public final class ElevationFabImpl extends FloatingActionButtonImpl
{

    public ElevationFabImpl (FloatingActionButton fab, ShadowViewDelegate shadowViewDelegate)
    {
        super(fab, shadowViewDelegate);
    }

    @Override
    public boolean o ()
    {
        // True when k is set on the delegate's outer instance, or when b is set and
        // getSizeDimension() is negative.
        return ((FloatingActionButton.ShadowDelegateImpl)t).this$0.k || (b && s.getSizeDimension() < 0);
    }



    @Override
    public void d (Rect rect)
    {
        FloatingActionButton.ShadowDelegateImpl bearDelegate = (FloatingActionButton.ShadowDelegateImpl)t;

        boolean legacyPadding = bearDelegate.this$0.k;
        if (legacyPadding) {
            super.d(rect);
            return;
        }

        boolean preApiEleven = !b || (s.getSizeDimension() >= 0);
        // Padding is zero unless b is set and getSizeDimension() is negative. In that case it is
        // half the negated size, e.g. -40 gives 20.
        int padding = preApiEleven ? 0
           : (0 - s.getSizeDimension()) / 2;

        // The same padding goes on all four sides.
        rect.set(padding, padding, padding, padding);

    }


    @Override
    public float c ()
    {
        return s.getElevation();
    }


    @Override
    public void g () { }


    @Override
    public void h ()
    {
        q();
        throw null;
    }


    @Override
    public void i (int[] state)
    {
        // Only do this for API 21
        if (Build.VERSION.SDK_INT != 21) return;

        // translationZ falls back to 0 unless the button is enabled and pressed, focused or
        // hovered. Disabled buttons also lose their elevation.
        float translationZCompensate = 0.0f;
        if (s.isEnabled()) {
            s.setElevation(d_3);
            if (s.isPressed()) {
                translationZCompensate = f;
            } else if (s.isFocused() || s.isHovered()) {
                translationZCompensate = e;
            }
        } else {
            s.setElevation(0.0f);
        }
        s.setTranslationZ(translationZCompensate);

    }


    @Override
    public void j (float elevation, float hoveredFocused, float pressed)
    {

        // Set the elevation animator
        if (Build.VERSION.SDK_INT == 21) {
            // No StateListAnimator is installed on API 21. There, i() sets elevation and
            // translationZ directly from the view state.
            s.refreshDrawableState();
        } else {

            // StateListAnimator uses the first state that matches, so the order y, z, A, B, C, D
            // decides priority. D is the catch-all with everything at 0.
            StateListAnimator sla = new StateListAnimator();

            // Animate elevation and translationZ to our values when pressed
            sla.addState(y, this.createElevationAnimator(elevation, pressed));
            // Same deal for when focused and hovered
            sla.addState(z, this.createElevationAnimator(elevation, hoveredFocused));
            // Same deal for the remaining focused/hovered states
            sla.addState(A, this.createElevationAnimator(elevation, hoveredFocused));
            sla.addState(B, this.createElevationAnimator(elevation, hoveredFocused));

            AnimatorSet set = new AnimatorSet();
            List<Animator> animators = new ArrayList<>();

            animators.add(ObjectAnimator
                    .ofFloat(this.s, "elevation", elevation)
                    .setDuration(0L));

            // On API 22 to 24 an extra 100 ms step holds translationZ at its current value before
            // it drops. That makes the sequence 0 ms, 100 ms and 100 ms, 200 ms in total, against
            // 100 ms on other levels.
            if (Build.VERSION.SDK_INT >= 22 && Build.VERSION.SDK_INT <= 24) {
                animators.add(ObjectAnimator
                        .ofFloat(this.s, View.TRANSLATION_Z, this.s.getTranslationZ())
                        .setDuration(100L));
            }

            animators.add(ObjectAnimator
                    .ofFloat(this.s, View.TRANSLATION_Z, 0.0f)
                    .setDuration(100L));

            // The animators run one after another, in the order they were added.
            set.playSequentially(animators.toArray(new Animator[0]));
            set.setInterpolator(x);
            sla.addState(C, set);
            sla.addState(D, this.createElevationAnimator(0.0f, 0.0f));
            this.s.setStateListAnimator(sla);
        }


        // Compat padding
        if (this.o()) {
            q();
            throw null;
        }

    }


    @Override
    public void n () { }


    @Override
    public void p () { }


    /**
     * Elevation jumps at once (0 ms) while translationZ moves over 100 ms alongside it, both using
     * interpolator x.
     */
    public Animator createElevationAnimator(float elevation, float translationZ) {
        AnimatorSet set = new AnimatorSet();
        Animator[] animators = new Animator[]{ObjectAnimator.ofFloat(this.s, "elevation", elevation).setDuration(0L), ObjectAnimator.ofFloat(this.s, View.TRANSLATION_Z, translationZ).setDuration(100L)};
        set.play(animators[0]).with(animators[1]);
        set.setInterpolator(x);
        return set;
    }
}
