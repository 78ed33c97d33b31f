package app.reveal;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.google.android.material.circularreveal.CircularRevealWidget;

/**
 * This class exposes methods that allow a circular reveal animator to be set up and built
 * and returned.
 * <p/>
 * Note that the result of these methods is an Animator which must be started;
 * this class does not do the animation for you. These methods simply return an Animator. A
 * Lollipop existing method (ViewAnimationUtils.createCircularReveal()) does have this
 * functionality. However, this class allows a similar effect to be used on pre-Lollipop
 * devices.
 * <p/>
 * The default behaviour of the Animator returned by this class (except where properties
 * are dictated by the method parameters) is to NOT add a RevealAnimatorListener to it, hence
 * calls to {@link RevealView#onRevealStart()} and {@link RevealView#onRevealEnd()} will not
 * be made. After returning a Reveal Animator from this class, these calls can be enabled by
 * adding a RevealAnimatorListener to it. e.g.
 * <p /><code>Animator myAnimator = RevealAnimations.createRevealAnimator(...);
 * <br />myAnimator.addListener(new RevealAnimatorListener(myRevealView));
 * <br />myAnimator.start();</code></p>
 */
public final class RevealAnimations {

    /**
     * Creates and returns an Animator that reveals from a given x and y coordinate on the
     * RevealView.
     * @param revealView A {@link RevealView} instance
     * @param x The relative x coordinate where the centre of the reveal will start (i.e. a
     *          radius of 0), from which the reveal circle will grow
     * @param y The relative y coordinate where the centre of the reveal will start (i.e. a
     *          radius of 0), from which the reveal circle will grow
     * @param radius The relative radius to which the reveal circle will grow
     * @return The animator, but will not be started
     */
    public static Animator createRevealAnimator(final RevealView revealView, float x, float y,
                                                float radius) {

        // Animates the view's reveal info from its current value to (x, y, radius) through the
        // custom evaluator, on every API level.
        ObjectAnimator objectAnimator = ObjectAnimator.ofObject(
                revealView,
                CircularRevealWidget.CircularRevealProperty.CIRCULAR_REVEAL,
                CircularRevealWidget.CircularRevealEvaluator.CIRCULAR_REVEAL,
                new RevealView.RevealInfo(x, y, radius));

        // On Lollipop and later the framework reveal runs alongside the property animation, so
        // both share one start and one end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The framework reveal needs a starting radius, taken from the view's current reveal
            // info.
            RevealView.RevealInfo revealInfo = revealView.getRevealInfo();
            if (revealInfo == null) {
                // Checked only on Lollipop and later; older devices never read the current info
                // here.
                throw new IllegalStateException("Caller must set a non-null " +
                        "RevealInfo before calling this.");
            }
            // The cast assumes every RevealView is also a View. The centre is truncated to whole
            // pixels, so 10.7 becomes 10.
            Animator animator = ViewAnimationUtils.createCircularReveal((View) revealView, (int) x,
                    (int) y, revealInfo.radius, radius);

            // Listeners added by the caller attach to the set, so they fire once for the pair, not
            // per child.
            AnimatorSet set = new AnimatorSet();
            set.playTogether(objectAnimator, animator);
            return set;
        }

        return objectAnimator;
    }

}
