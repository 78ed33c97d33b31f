/*
 * Plays the chapter banner's ripple after the tick animation. It shows the ripple image, fades it
 * from half to zero opacity and grows it between two dimension resources. If the ripple's
 * background is a GradientDrawable, it also animates the stroke width. The whole banner then fades
 * out, and the set's end listener removes the fragment.
 */
package reader.notification;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import uk.nimbl.hackneyvs.R;

public final class RippleAnimator implements Runnable {
    public final View rootView;
    public final ChapterCompleteFragment fragment;

    public RippleAnimator(ChapterCompleteFragment fragment, View rootView) {
        this.fragment = fragment;
        this.rootView = rootView;
    }

    @Override
    public void run() {
        Context context = fragment.getActivity();
        View view = rootView.findViewById(R.id.reader_notification_chapter_complete_ripple);
        // A null context means the fragment is detached. In that case, or when the ripple view is
        // missing, nothing animates and this path never dismisses the banner.
        if (context != null && view instanceof ImageView) {
            ImageView ripple = (ImageView) view;
            ripple.setVisibility(View.VISIBLE);

            ObjectAnimator fade = ObjectAnimator.ofFloat(ripple, "alpha", new float[]{0.5f, 0.0f})
                    .setDuration(400);
            ValueAnimator sizeAnimator = ValueAnimator.ofInt(
                    context.getResources().getDimensionPixelSize(R.dimen.reader_notification_chapter_complete_ripple_diameter_start),
                    context.getResources().getDimensionPixelSize(R.dimen.reader_notification_chapter_complete_ripple_diameter_end));
            sizeAnimator.setDuration(400);
            sizeAnimator.addUpdateListener(new RippleSizeListener(ripple));

            // Without a GradientDrawable background there is no stroke to animate. strokeAnimator
            // then stays null, and only the size animator runs with the fade.
            Drawable drawable = ripple.getBackground();
            ValueAnimator strokeAnimator = null;
            if (drawable instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                strokeAnimator= ValueAnimator.ofInt(
                        context.getResources().getDimensionPixelSize(R.dimen.reader_notification_chapter_complete_ripple_stroke_start),
                        context.getResources().getDimensionPixelSize(R.dimen.reader_notification_chapter_complete_ripple_stroke_end));
                strokeAnimator.setDuration(400);
                strokeAnimator.addUpdateListener(new StrokeWidthListener(gradientDrawable));
            } else {
                drawable.getClass().toString();
                drawable.toString();
            }

            ObjectAnimator hide = ObjectAnimator.ofFloat(rootView, "alpha", new float[]{1.0f, 0.0f})
                    .setDuration(400);

            AnimatorSet animatorSet = new AnimatorSet();
            AnimatorSet.Builder builder = animatorSet.play(fade);
            if (strokeAnimator == null) {
                builder.with(sizeAnimator);
            } else {
                builder.with(sizeAnimator).with(strokeAnimator);
            }
            // after(800) adds a separate 800 ms delay that starts with the set, and after(fade)
            // also waits for the 400 ms fade. So the root fades from 800 to 1200 ms, and the
            // listener dismisses the fragment when the set ends.
            animatorSet.play(hide).after(800).after(fade);
            animatorSet.addListener(fragment.new DismissAnimatorListener());
            animatorSet.start();
        }
    }
}
