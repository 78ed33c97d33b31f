/*
 * Shows a short chapter-complete banner over the reader pages, then removes it. onCreate installs
 * a 500 ms fade as the enter transition. When the fade ends, ChapterTransitionCallback fades and
 * scales in the tick and then hands off to RippleAnimator, whose animator set ends by calling
 * DismissAnimatorListener. Separately, onResume posts a DismissRunnable 3000 ms later on the main
 * looper, and a tap on the container dismisses at once, so dismissNotification can be reached from
 * three paths. The handler is created in onCreateView, which the fragment lifecycle runs before
 * onResume posts to it.
 */
package reader.notification;

import android.animation.Animator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.Fade;
import androidx.transition.Transition;

import databinding.ReaderNotificationChapterCompleteBinding;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.hackneyvs.R;

public class ChapterCompleteFragment extends Fragment {
    public static final int DEFAULT_INDEX = 0;
    public ReaderNotificationChapterCompleteBinding binding;
    public Handler handler;
    public DismissRunnable dismissTask;

    /**
     * Removes the given fragment in its own transaction, and does nothing when it is not attached
     * to an AppCompatActivity. commitAllowingStateLoss matters because callers run from a delayed
     * handler post or an animation end. Those can fire after the activity has saved its state,
     * where a plain commit would throw IllegalStateException.
     */
    public static void dismissNotification(ChapterCompleteFragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        if (activity instanceof AppCompatActivity) {
            FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.remove(fragment);
                    transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the fade targets only the animatable layout, only that view takes part in the
        // enter transition. The listener starts the tick animation once the fade ends.
        Transition transition = new Fade();
        transition.setDuration(500L);
        transition.addTarget(R.id.reader_animatable_notification_chapter_complete);
        transition.addListener(new ChapterTransitionCallback());
        setEnterTransition(transition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {

        View view = inflater.inflate(R.layout.reader_notification_chapter_complete, viewGroup, false);

        // id always holds the ID of the last view looked up. If any lookup returns null, control
        // falls out of the nested checks, and the exception at the end names that missing view.
        int id = R.id.reader_animatable_notification_chapter_complete;
        RelativeLayout animatable = (RelativeLayout) view.findViewById(id);
        if(animatable != null) {
            id = R.id.reader_notification_chapter_complete_ripple;
            ImageView ripple = (ImageView) view.findViewById(id);
            if (ripple != null) {
                id = R.id.reader_notification_chapter_complete_text;
                TextView chapterCompleteText = (TextView) view.findViewById(id);
                if (chapterCompleteText != null) {
                    id = R.id.reader_notification_chapter_complete_tick;
                    ImageView tick = (ImageView) view.findViewById(id);
                    if (tick != null) {
                        id = R.id.reader_notification_chapter_complete_tickbox;
                        FrameLayout tickBox = (FrameLayout) view.findViewById(id);
                        if (tickBox != null) {
                            // The root view is passed as both the root and the click container, so
                            // a tap anywhere on the banner dismisses it. The cast assumes the
                            // layout root is a FrameLayout.
                            binding = new ReaderNotificationChapterCompleteBinding( (FrameLayout) view,
                                    (FrameLayout) view,
                                    chapterCompleteText);
                            String message = null;
                            FragmentActivity activity = getActivity();
                            // The publication's own completion text is used only when the host is
                            // a ReaderActivity and that text is non-null. Otherwise, including
                            // when detached, the string resource is shown.
                            if(activity instanceof ReaderActivity) {
                                ReaderActivity ra = (ReaderActivity) activity;
                                message = ra.publication.chapterCompletionText;
                            }
                            if(message == null) {
                                binding.text.setText(R.string.reader_notification_chapter_complete);
                            } else {
                                binding.text.setText(message);
                            }
                            FrameLayout frameLayout = binding.rootView;

                            binding.container.setOnClickListener(new View.OnClickListener() {
                                public final void onClick(View view) {
                                    dismissNotification(ChapterCompleteFragment.this);
                                }
                            });
                            // Created here, and onResume relies on it being non-null when it posts
                            // the dismiss task.
                            handler = new Handler(Looper.getMainLooper());
                            return frameLayout;
                        }
                    }
                }
            }
        }
        String name = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }


    @Override
    public void onResume() {
        super.onResume();
        // The null check makes the 3000 ms auto-dismiss a one-off. After a pause and resume the
        // existing task is not posted again, so the timer still counts from the first resume.
        if(dismissTask == null) {
            dismissTask = new DismissRunnable();
            handler.postDelayed(dismissTask, 3000);
        }
    }

    public final class DismissRunnable implements Runnable {
        @Override
        public void run() {
            dismissNotification(ChapterCompleteFragment.this);
        }
    }

    /**
     * Only onAnimationEnd acts. RippleAnimator attaches this listener to its whole animator set,
     * so the banner is removed once the ripple and the final fade-out of the root view have
     * finished.
     */
    public class DismissAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            dismissNotification(ChapterCompleteFragment.this);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    public class ChapterTransitionCallback implements Transition.TransitionListener {
        @Override
        public void onTransitionEnd(Transition transition) {
            // getView() returns null once the view is destroyed, for example when a tap dismissed
            // the banner before the fade finished. In that case the tick animation is skipped.
            View rootView = ChapterCompleteFragment.this.getView();
            if(rootView != null) {
                int id = R.id.reader_notification_chapter_complete_tick;
                View tickView = rootView.findViewById(id);
                if (tickView != null) {
                    // The tick goes to full opacity and scale 1 over 400 ms. withEndAction then
                    // runs RippleAnimator, which chains the ripple after the tick.
                    tickView.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f)
                            .setDuration(400)
                            .withEndAction(new RippleAnimator(ChapterCompleteFragment.this, rootView));
                }
            }
        }

        @Override
        public void onTransitionStart(Transition transition) {
        }

        @Override
        public void onTransitionCancel(Transition transition) {
        }

        @Override
        public void onTransitionPause(Transition transition) {
        }

        @Override
        public void onTransitionResume(Transition transition) {
        }

    }
}
