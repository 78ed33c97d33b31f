package app.fab.anim;

import android.view.ViewTreeObserver;

import com.google.android.material.floatingactionbutton.FloatingActionButtonImpl;

public final class PreDrawRotationListener implements ViewTreeObserver.OnPreDrawListener
{
    public final FloatingActionButtonImpl fabImpl;

    public PreDrawRotationListener (FloatingActionButtonImpl theImpl)
    {
        fabImpl = theImpl;
    }

    @Override
    public boolean onPreDraw ()
    {
        float currentRotation = fabImpl.s.getRotation();
        // p() runs only when the rotation differs from the value last seen, so frames with no
        // rotation change skip it.
        if (fabImpl.m != currentRotation) {
            fabImpl.m = currentRotation;
            fabImpl.p();
        }
        // Returning true lets the current draw go ahead.
        return true;
    }

}
