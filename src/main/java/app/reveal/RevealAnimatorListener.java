package app.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * A simple animator listener that forwards the animation start and end events to a
 * specific instance of {@link RevealView}.
 */
public final class RevealAnimatorListener extends AnimatorListenerAdapter {
    /**
     * Held for the listener's lifetime; both callbacks forward to this same view.
     */
    public final RevealView revealView;

    public RevealAnimatorListener(RevealView revealView) {
        this.revealView = revealView;
    }

    /**
     * Start and end forward unconditionally; cancel and repeat keep the adapter's empty behaviour.
     */
    @Override
    public final void onAnimationStart(Animator animation) {
        revealView.onRevealStart();
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        revealView.onRevealEnd();
    }
}
