package app.fab.anim;

import android.animation.FloatEvaluator;
import android.animation.TypeEvaluator;

/**
 * Type evaluator used to animate a float value.
 * Any result below 0.1f is snapped to 0.0f.
 *
 */
public final class ClampedFloatEvaluator implements TypeEvaluator
{

    public FloatEvaluator evaluator = new FloatEvaluator();

    @Override
    public Object evaluate (float fraction, Object startValue, Object endValue)
    {
        // Both endpoints must be Float. Any other type fails the cast with a ClassCastException.
        float result = evaluator.evaluate(fraction, (Float)startValue, (Float)endValue);
        // Negative results, such as from an overshooting interpolator, are also caught here. For
        // example, 0.05f and -0.2f both return 0.0f.
        if (result < 0.1f) result = 0.0f;
        return result;
    }

}
