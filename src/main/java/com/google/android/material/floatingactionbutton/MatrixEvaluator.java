/*
 * Interpolates a 3x3 Matrix entry by entry for an animation, first passing each fraction to the
 * FloatingActionButtonImpl through setImageMatrixScale. The result is written into arrays and a
 * Matrix held as fields, so every call overwrites and returns the same Matrix instance.
 */
package com.google.android.material.floatingactionbutton;

import android.graphics.Matrix;

public final class MatrixEvaluator extends com.google.android.material.animation.MatrixEvaluator
{
    public final float[] startValues = new float[9];
    public final float[] tempValues = new float[9];
    public final Matrix resultMatrix = new Matrix();
    public final FloatingActionButtonImpl fabImpl;

    public MatrixEvaluator (FloatingActionButtonImpl theImpl)
    {
        fabImpl = theImpl;
    }


    @Override
    public Matrix evaluate (float fraction, Matrix startValue, Matrix endValue)
    {
        Matrix start = (Matrix)startValue;
        Matrix end = (Matrix)endValue;
        fabImpl.setImageMatrixScale(fraction);
        start.getValues(startValues);
        end.getValues(tempValues);
        for (int i = 0; i < 9; ++i) {
            float tempValue = tempValues[i];
            // Linear blend written back in place, e.g. start 1, end 3, fraction 0.25 gives (3 - 1)
            // * 0.25 + 1 = 1.5.
            tempValues[i] = (tempValue - startValues[i]) * fraction + startValues[i];
        }
        resultMatrix.setValues(tempValues);
        return resultMatrix;
    }

}
