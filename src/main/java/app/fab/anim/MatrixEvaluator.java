package app.fab.anim;

import android.graphics.Matrix;

import animation.BaseEvaluator;

import com.google.android.material.floatingactionbutton.FloatingActionButtonImpl;

public final class MatrixEvaluator extends BaseEvaluator
{
    public final FloatingActionButtonImpl fabImpl;

    public MatrixEvaluator (FloatingActionButtonImpl theImpl)
    {
        fabImpl = theImpl;
    }


    @Override
    public Object evaluate (float fraction, Object startValue, Object endValue)
    {
        Matrix start = (Matrix)startValue;
        Matrix end = (Matrix)endValue;
        // Stores the fraction on fabImpl before the matrix is built, so the fraction is recorded
        // even though the matrix is returned separately.
        fabImpl.n = fraction;
        start.getValues(startValues);
        // tempValues starts out holding the end values and is overwritten in place with the blend.
        // For example, start 0, end 10 and fraction 0.25 give 2.5.
        end.getValues(tempValues);
        for (int i = 0; i < 9; ++i) {
            float tempValue = tempValues[i];
            tempValues[i] = (tempValue - startValues[i]) * fraction + startValues[i];
        }
        resultMatrix.setValues(tempValues);
        // resultMatrix is not allocated here, so every call hands back the same instance, and the
        // next evaluation overwrites it.
        return resultMatrix;
    }

}
