package app.animation;

import android.view.animation.Interpolator;

/**
 * FloatArrayInterpolator is an abstract Interpolator class which takes an array of floats and will interpolate between
 * the values depending on where your animation is in its progression e.g.:
 * float []values = new float []{0, 1, 2, 4, 5, 7, 64}
 *
 * will interpolate over 7 values which are spread uniformly over the range of
 * fractionComplete e.g. for an ObjectAnimator.setDuration(lengthInMillis) the value of fractionComplete
 * will be:
 * currentTimeMillis/lengthInMillis
 */
public abstract class FloatArrayInterpolator implements Interpolator {

    public final float []values;
    public final float step;

    public FloatArrayInterpolator(float[] values) {
        this.values = values;
        this.step = 1.0f / (values.length - 1);
    }

    @Override
    final public float getInterpolation(float fractionComplete) {

        // Outside (0, 1) the result is pinned to the last or the first array value.
        if (fractionComplete >= 1.0f) return values[values.length - 1];

        if (fractionComplete <= 0.0f) return values[0];

        // Clamped to length - 2 so location + 1 stays in range; with 7 values (step 1/6), 0.5
        // gives location 3 and a local fraction of 0.
        int location = Math.min((int) (((values.length - 1) * fractionComplete)), values.length - 2);
        return (values[location + 1]
                - values[location])
                * ((fractionComplete - (step * location)) / step)
                + values[location];
    }
}
