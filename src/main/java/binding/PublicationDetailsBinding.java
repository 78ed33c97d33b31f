/*
 * Holds the content views of the publication details screen as final fields, filled once by the
 * constructor. These are action buttons for download, update, read and remove; progress bars for
 * download, install and delete; size labels; and text views for title, status, dates, metrics and
 * CPD points. Nothing is looked up or checked here, so each field is exactly the view the caller
 * passed.
 */
package binding;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The content views of layout library_publication_details_activity. publicationCompletionFlash
 * and publicationCover are absent from some layout variants and then null.
 */
public final class PublicationDetailsBinding {
    /**
     * The cancel control is the only ImageButton; the other actions are plain Buttons.
     */
    public final ImageButton btnCancelDownload;
    public final Button btnDownload;
    public final Button btnRead;
    public final Button btnReadOld;
    public final Button btnRemove;
    public final Button btnUpdate;
    public final ProgressBar deleteProgressBar;
    public final ProgressBar downloadProgressBar;
    /**
     * A TextView, unlike the ProgressBar fields beside it, so it carries text rather than a
     * progress value.
     */
    public final TextView downloadProgressSize;
    public final ProgressBar installProgressBar;
    public final TextView libraryTextviewCpdPoints;
    public final FrameLayout publicationCompletionFlash;
    public final ImageView publicationCover;
    public final TextView publicationDownloadSize;
    public final TextView publicationInstalledSize;
    public final TextView publicationSubtitle;
    public final TextView publicationTitle;
    public final TextView publicationUpdateSize;
    public final TextView shortDescription;
    /**
     * Date and metric each have a label view and a separate value view.
     */
    public final TextView txtDateLabel;
    public final TextView txtDateValue;
    public final TextView txtMetricLabel;
    public final TextView txtMetricValue;
    public final TextView txtNotStarted;
    public final TextView txtStatus;

    /**
     * Takes 25 views in alphabetical order of the field names, matching the field declarations.
     * Many parameters are TextView or Button, so swapping two of the same type still compiles and
     * binds the wrong view.
     */
    public PublicationDetailsBinding(ImageButton btnCancelDownload, Button btnDownload, Button btnRead,
                                     Button btnReadOld, Button btnRemove, Button btnUpdate,
                                     ProgressBar deleteProgressBar, ProgressBar downloadProgressBar,
                                     TextView downloadProgressSize, ProgressBar installProgressBar,
                                     TextView libraryTextviewCpdPoints, FrameLayout publicationCompletionFlash,
                                     ImageView publicationCover, TextView publicationDownloadSize,
                                     TextView publicationInstalledSize, TextView publicationSubtitle,
                                     TextView publicationTitle, TextView publicationUpdateSize,
                                     TextView shortDescription, TextView txtDateLabel, TextView txtDateValue,
                                     TextView txtMetricLabel, TextView txtMetricValue, TextView txtNotStarted,
                                     TextView txtStatus) {
        // Assignments follow the parameters one to one; no view is wrapped or replaced.
        this.btnCancelDownload = btnCancelDownload;
        this.btnDownload = btnDownload;
        this.btnRead = btnRead;
        this.btnReadOld = btnReadOld;
        this.btnRemove = btnRemove;
        this.btnUpdate = btnUpdate;
        this.deleteProgressBar = deleteProgressBar;
        this.downloadProgressBar = downloadProgressBar;
        this.downloadProgressSize = downloadProgressSize;
        this.installProgressBar = installProgressBar;
        this.libraryTextviewCpdPoints = libraryTextviewCpdPoints;
        this.publicationCompletionFlash = publicationCompletionFlash;
        this.publicationCover = publicationCover;
        this.publicationDownloadSize = publicationDownloadSize;
        this.publicationInstalledSize = publicationInstalledSize;
        this.publicationSubtitle = publicationSubtitle;
        this.publicationTitle = publicationTitle;
        this.publicationUpdateSize = publicationUpdateSize;
        this.shortDescription = shortDescription;
        this.txtDateLabel = txtDateLabel;
        this.txtDateValue = txtDateValue;
        this.txtMetricLabel = txtMetricLabel;
        this.txtMetricValue = txtMetricValue;
        this.txtNotStarted = txtNotStarted;
        this.txtStatus = txtStatus;
    }
}
