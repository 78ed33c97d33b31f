package views;

import android.widget.ImageButton;

import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

/**
 * The frame of layout library_publication_details_activity: root, back button and the start
 * alignment views. guidelineStartMargin is absent from some layout variants and then null.
 */
public final class PublicationDetailsRootBinding {
    public final ConstraintLayout rootView;
    public final ImageButton btnBack;
    public final Barrier contentStartBarrier;
    /**
     * Null where the layout variant lacks the guideline; check for null before every use.
     */
    public final Guideline guidelineStartMargin;

    /**
     * Only holds the views it is given.
     */
    public PublicationDetailsRootBinding(ConstraintLayout rootView, ImageButton btnBack,
                                         Barrier contentStartBarrier, Guideline guidelineStartMargin) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.contentStartBarrier = contentStartBarrier;
        this.guidelineStartMargin = guidelineStartMargin;
    }
}
