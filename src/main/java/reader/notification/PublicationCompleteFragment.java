/*
 * Shows the end-of-publication banner. onCreateView inflates and binds the layout and fills the
 * headline and detail from the ReaderActivity's manifest or from string resources. onStart then
 * plays the tick logo's animated drawable and staggers the two texts in. No timer or animation
 * removes this banner here; only a tap on the container does. onStart reads the binding set in
 * onCreateView, which the lifecycle runs first.
 */
package reader.notification;

import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import databinding.ReaderNotificationPublicationCompleteBinding;
import app.bridge.PublicationManifest;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.hackneyvs.R;

public class PublicationCompleteFragment extends Fragment {
    public static final int DEFAULT_INDEX = 0;
    public ReaderNotificationPublicationCompleteBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {

        View view = inflater.inflate(R.layout.reader_notification_publication_complete, viewGroup, false);

        // The cast assumes the layout root is a FrameLayout, which then serves as both the
        // binding's root and its click container.
        FrameLayout rootLayout = (FrameLayout) view;
        // As in the chapter banner, id tracks the last lookup. A null result skips to the
        // exception, which names that missing view.
        int id = R.id.reader_notification_publication_complete_text_detail;
        TextView textDetail = (TextView) view.findViewById(id);
        if(textDetail != null) {
            
            id = R.id.reader_notification_publication_complete_text_headline;
            TextView textHeadline = (TextView) view.findViewById(id);
            if (textHeadline != null) {

                id = R.id.reader_notification_publication_complete_tick_logo;
                ImageView tickLogo = (ImageView) view.findViewById(id);
                if (tickLogo != null) {

                    binding = new ReaderNotificationPublicationCompleteBinding(rootLayout, rootLayout,
                            textDetail, textHeadline,
                            tickLogo);

                    String detail = null;
                    String headline = null;
                    FragmentActivity activity = getActivity();
                    // Each text falls back to its string resource on its own. A manifest with only
                    // a headline still gets the default detail, and a host that is not a
                    // ReaderActivity gets both defaults.
                    if (activity instanceof ReaderActivity) {
                        ReaderActivity ra = (ReaderActivity) activity;
                        PublicationManifest manifest = ra.publication;

                        headline = manifest.publicationCompletionTextHeadline;
                        detail = manifest.publicationCompletionTextDetail;
                    }
                    if (headline == null) {
                        binding.textHeadline.setText(R.string.reader_notification_publication_complete_headline);
                    } else {
                        binding.textHeadline.setText(headline);
                    }
                    if (detail == null) {
                        binding.textDetail.setText(R.string.reader_notification_publication_complete_detail);
                    } else {
                        binding.textDetail.setText(detail);
                    }
                    rootLayout = binding.rootView;
                    binding.container.setOnClickListener(new View.OnClickListener() {
                        public final void onClick(View view) {

                            FragmentActivity activity = getActivity();
                            // A tap only arrives while the activity is in the foreground, before
                            // its state is saved, so a plain commit does not hit the state-loss
                            // check.
                            if (activity instanceof AppCompatActivity) {
                                FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.remove(PublicationCompleteFragment.this);
                                transaction.commit();
                            }
                        }
                    });

                    return rootLayout;
                }
            }
        }
        String name = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    @Override
    public void onStart() {
        super.onStart();
        Drawable drawable = binding.tickLogo.getDrawable();
        // The drawable may be the framework AnimatedVectorDrawable (API 21 and up) or the compat
        // class, which is a separate type, so both are checked. Any other drawable stays static.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (drawable instanceof AnimatedVectorDrawable) {
                ((AnimatedVectorDrawable) drawable).start();
            }
        }
        if (drawable instanceof AnimatedVectorDrawableCompat) {
            ((AnimatedVectorDrawableCompat) drawable).start();
        }
        // Delays run from the moment onStart executes. The headline animates from 1760 to 2080 ms
        // and the detail fades in from 2380 to 2630 ms, a 300 ms gap. Because onStart runs on
        // every start, the sequence replays whenever the fragment returns from the stopped state.
        binding.textHeadline.animate().setStartDelay(1760)
                .alpha(1.0f).scaleX(1.0f).scaleY(1.0f)
                .setDuration(320);
        binding.textDetail.animate().setStartDelay(2380)
                .alpha(1.0f)
                .setDuration(250);
    }
}
