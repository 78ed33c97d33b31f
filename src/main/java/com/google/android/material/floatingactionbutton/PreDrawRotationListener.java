package com.google.android.material.floatingactionbutton;

import android.view.ViewTreeObserver;

public final class PreDrawRotationListener implements ViewTreeObserver.OnPreDrawListener
{
    public final FloatingActionButtonImpl fabImpl;
    public float rotation;

    public PreDrawRotationListener (FloatingActionButtonImpl theImpl)
    {
        fabImpl = theImpl;
    }

    @Override
    public boolean onPreDraw ()
    {
        float currentRotation = fabImpl.view.getRotation();
        // updateFromViewRotation() runs only when the rotation differs from the value last seen,
        // so frames with no rotation change skip it.
        if (rotation != currentRotation) {
            rotation = currentRotation;
            fabImpl.updateFromViewRotation();
        }
        // Returning true lets the current draw go ahead.
        return true;
    }

}
