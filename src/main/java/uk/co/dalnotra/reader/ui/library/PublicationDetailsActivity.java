/*
 * Shows the details screen for one publication, chosen by the "pubcode" intent extra, and keeps it
 * in step with PublicationStore. refresh() re-reads the publication and uses its purchase and
 * download status to decide which buttons, texts and progress bar are visible. It runs on start,
 * on change notices and when a read tap finds the publication no longer openable. Progress comes
 * from three places: delete and install listeners held by their managers, and a ContentObserver on
 * the system download row. All three pass through updateProgress to a ProgressUpdater on the UI
 * thread. refresh creates these listeners, but they stay registered only while the screen is
 * resumed.
 */
package uk.co.dalnotra.reader.ui.library;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.res.ResourcesCompat;

import api.SyncHelper;
import binding.PublicationDetailsBinding;
import bridge.BridgeActivity;
import app.bridge.PublicationManifest;
import app.dialogs.DialogUtils;
import downloads.PublicationDownloadManager;
import downloads.DownloadRequest;
import app.reader.AppSupport;
import app.reader.BookStorage;
import app.reader.CoverCache;
import app.reader.SizeLoader;
import app.sync.PublicationChangeNotifier;
import app.sync.PublicationStore;
import app.library.tabs.ProgressUpdater;
import views.PublicationDetailsRootBinding;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import java.text.NumberFormat;
import java.util.Set;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.core.ExtractPublicationService;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.hackneyvs.R;

/**
 * Listens for change notices for this publication between onStart and onStop. It listens for cover
 * readiness only when the layout has a cover view.
 */
public class PublicationDetailsActivity extends BridgeActivity
        implements PublicationChangeNotifier.PublicationChangeListener, CoverCache.CoverListener {
    public static final int DEFAULT_VALUE = 0;
    /**
     * Set first in onCreate. The delete, install, change and cover callbacks can report any
     * publication, so each compares the code it is given against this one.
     */
    public String publicationCode;
    /**
     * True between onResume and onPause. When refresh creates a listener or observer, it registers
     * it at once if this is true and otherwise leaves it for onResume to register.
     */
    public boolean isResumed;
    /**
     * Created in onCreate with this activity. onResume asks it to resume pending downloads, and
     * onPause unregisters its completion receiver through the watcher's own activity field.
     */
    public ExtractPublicationService.DownloadWatcher downloadWatcher;
    /**
     * Non-null only while the status calls for the delete bar. refresh creates and drops it, and
     * onResume and onPause register and remove it only when it is present.
     */
    public DeleteProgressListener deleteListener;
    /**
     * Non-null only while the status calls for the install bar. It is handled the same way as
     * deleteListener, through the service's per-code listener sets.
     */
    public InstallProgressListener installListener;
    /**
     * Follows exactly one download id. refresh replaces it when the publication's downloadId
     * changes and drops it when the download bar is hidden.
     */
    public DownloadObserver downloadObserver;
    /**
     * Holds the back button and layout guides; its rootView becomes the content view.
     */
    public PublicationDetailsRootBinding rootBinding;
    /**
     * Holds the views that refresh updates. The cover and the completion flash may be null,
     * because onCreate does not require them.
     */
    public PublicationDetailsBinding detailsBinding;

    /**
     * Feeds delete progress into the delete bar, but only for this publication's code.
     */
    public final class DeleteProgressListener implements PublicationDownloadManager.ProgressListener {
        @Override
        public final void onProgress(String pubcode, long bytes, long maxBytes) {
            if (PublicationDetailsActivity.this.publicationCode.equals(pubcode)) {
                PublicationDetailsActivity.updateProgress(PublicationDetailsActivity.this, PublicationDetailsActivity.this.detailsBinding.deleteProgressBar, bytes, maxBytes);
            }
        }
    }

    /**
     * Shows a download failure text in a dialog under the download error title. Both the download
     * and the update buttons use it.
     */
    public final class DownloadErrorListener implements DownloadRequest.ErrorListener {
        @Override
        public final void onError(String error) {
            DialogUtils.showMessageFromFragment(PublicationDetailsActivity.this, PublicationDetailsActivity.this.getString(R.string.error_title_download_url), error);
        }
    }

    /**
     * Watches the DownloadManager row for one download id and pushes its byte counts to the
     * download bar. It is built with a null Handler, so onChange is not posted to the UI thread;
     * updateProgress does that.
     */
    public final class DownloadObserver extends ContentObserver {
        public final long downloadId;
        public final Uri downloadUri;
        /**
         * The publication's downloadSize when the observer was built. It is used when
         * DownloadManager reports -1 for the total, and it may be null.
         */
        public final Long fallbackTotalSize;

        /**
         * Static helper that unregisters through the observer's own enclosing activity. Both
         * refresh and onPause use it.
         */
        public static void unregister(DownloadObserver observer) {
            observer.outerActivity().getContentResolver().unregisterContentObserver(observer);
        }

        public DownloadObserver(long downloadId, Long fallbackTotalSize) {
            super(null);
            this.downloadId = downloadId;
            // Built from the id so that onChange can match notifications for this one row and
            // ignore any other URI.
            this.downloadUri = Uri.parse("content://downloads/my_downloads/" + downloadId);
            this.fallbackTotalSize = fallbackTotalSize;
        }

        @Override
        public final void onChange(boolean selfChange, Uri changedUri) {
            // The byte counts are read by querying DownloadManager with the id, not from the
            // notified URI.
            if (this.downloadUri.equals(changedUri)) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(this.downloadId);
                DownloadManager downloadManager = (DownloadManager) PublicationDetailsActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor cursor = downloadManager.query(query);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            long current = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            // A total of -1 means the size is not known yet. Without a fallback
                            // size no ratio can be formed, so the bar is left as it is.
                            if (total == -1) {
                                Long fallbackTotal = this.fallbackTotalSize;
                                if (fallbackTotal == null) {
                                    return;
                                }
                                total = fallbackTotal;
                            }
                            PublicationDetailsActivity.updateProgress(PublicationDetailsActivity.this, PublicationDetailsActivity.this.detailsBinding.downloadProgressBar, current, total);
                        }
                    } finally {
                        // Closed in finally, which also runs on the early return above, so that
                        // return does not leak the cursor.
                        cursor.close();
                    }
                }
            }
        }

        /**
         * Gives the static unregister helper and onResume access to the enclosing activity.
         */
        private PublicationDetailsActivity outerActivity() {
            return PublicationDetailsActivity.this;
        }
    }

    /**
     * Feeds install progress into the install bar, but only for this publication's code.
     */
    public final class InstallProgressListener implements ExtractPublicationService.ProgressListener {
        @Override
        public final void onProgress(String pubcode, long bytes, long maxBytes) {
            if (PublicationDetailsActivity.this.publicationCode.equals(pubcode)) {
                PublicationDetailsActivity.updateProgress(PublicationDetailsActivity.this, PublicationDetailsActivity.this.detailsBinding.installProgressBar, bytes, maxBytes);
            }
        }
    }

    /**
     * Re-reads the publication at click time, because the status may have changed since refresh
     * bound this listener. A missing publication closes the screen. One that is no longer openable
     * triggers refresh instead of opening, which hides the button. Both read buttons share this
     * listener.
     */
    public final class ReadButtonListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            PublicationStore.Publication publication = PublicationStore.getByCode(publicationCode);
            if (publication == null) {
                finish();
                return;
            }
            // The same test refresh uses to show the read button: purchase status 10 and download
            // status 3 or 5.
            boolean isOpenable = (publication.purchaseStatus == 10) && (publication.downloadStatus == 3 || publication.downloadStatus == 5);

            if (isOpenable) {
                openPublication();
            } else {
                PublicationDetailsActivity.this.refresh();
            }
        }
    }

    public final class RemoveButtonListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Starts deletion of this publication. This handler does not refresh the screen
            // itself.
            PublicationDownloadManager.deletePublication(publicationCode, true);
        }
    }

    /**
     * Removes the system download if one is recorded, then resets the download status. Statuses 1
     * and 4 return to 0, except at purchase status 17, where the whole record is deleted instead.
     * Statuses 6 and 8 return to 5 or 3 depending on the versions. Any other status is saved
     * unchanged apart from the cleared id.
     */
    public final class CancelDownloadListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            PublicationStore.Publication publication = PublicationStore.getByCode(publicationCode);
            if (publication != null) {
                if (publication.downloadId != -1) {
                    ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).remove(publication.downloadId);
                    // -1 is the no-download value checked above, so a second tap skips the remove.
                    publication.downloadId = -1;
                }
                if (publication.downloadStatus == 1 || publication.downloadStatus == 4) {
                    if (publication.purchaseStatus == 17) {
                        PublicationStore.deletePublication(publication.code);
                        // Returns before updatePublication because the record has just been
                        // deleted.
                        return;
                    }
                    publication.downloadStatus = 0;
                } else if (publication.downloadStatus == 6 || publication.downloadStatus == 8) {
                    // Example: version 2 and serverVersion 3 give 5, while version 3 and
                    // serverVersion 3 give 3, the value refresh treats as openable with no update.
                    publication.downloadStatus = publication.version < publication.serverVersion ? 5 : 3;
                }
                // Saves the cleared id and the new status.
                PublicationStore.updatePublication(publication);
            }
        }
    }

    public final class DownloadButtonListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Used by both the download and the update buttons. Failures come back through
            // DownloadErrorListener.
            DownloadRequest.start(publicationCode, new DownloadErrorListener());
        }
    }

    /**
     * Divides both values by 1024 together until the total fits in an int, which keeps their ratio
     * close. Example: a total of 3,000,000,000 and current of 1,500,000,000 become 2,929,687 and
     * 1,464,843 after one pass. The update is posted with runOnUiThread, so listener and observer
     * callbacks on any thread can call this.
     */
    public static void updateProgress(PublicationDetailsActivity activity, ProgressBar progressBar, long currentBytes, long totalBytes) {
        // Scale both values down until they fit into an int for the progress bar
        while (totalBytes >= Integer.MAX_VALUE) {
            totalBytes /= 1024L;
            currentBytes /= 1024L;
        }
        activity.runOnUiThread(new ProgressUpdater(progressBar, (int) totalBytes, (int) currentBytes));
    }

    /**
     * Builds the error for a required view that the inflated layout lacks, naming the view by its
     * resource name. Throwing it makes a layout mismatch fail in onCreate rather than later in
     * refresh.
     */
    private static NullPointerException missingViewException(View view, int id) {
        String resourceName = view.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no code there is nothing to show, so the screen closes before inflating. The fields
        // stay null, and onDestroy allows for that.
        this.publicationCode = getIntent().getStringExtra("pubcode");
        if (this.publicationCode == null) {
            finish();
            return;
        }
        PublicationStore.Publication publication = PublicationStore.getByCode(this.publicationCode);
        // A code that has no stored publication also closes the screen.
        if (publication == null) {
            finish();
            return;
        }
        // Inflated without a parent. It is set as the content view only after both bindings are
        // built. The cast below requires the root to be a ConstraintLayout.
        View view = getLayoutInflater().inflate(R.layout.library_publication_details_activity, null, false);
        ImageButton btnBack = view.findViewById(R.id.btn_back);
        if (btnBack == null) {
            throw missingViewException(view, R.id.btn_back);
        }
        Barrier contentStartBarrier = view.findViewById(R.id.content_start_barrier);
        if (contentStartBarrier == null) {
            throw missingViewException(view, R.id.content_start_barrier);
        }
        // Not checked for null, unlike the barrier above; the binding takes whatever is found.
        Guideline guidelineStartMargin = view.findViewById(R.id.guideline_start_margin);
        ConstraintLayout layout = (ConstraintLayout) view;
        this.rootBinding = new PublicationDetailsRootBinding(layout, btnBack, contentStartBarrier, guidelineStartMargin);

        ImageButton btnCancelDownload = layout.findViewById(R.id.btn_cancel_download);
        if (btnCancelDownload == null) {
            throw missingViewException(layout, R.id.btn_cancel_download);
        }
        Button btnDownload = layout.findViewById(R.id.btn_download);
        if (btnDownload == null) {
            throw missingViewException(layout, R.id.btn_download);
        }
        Button btnRead = layout.findViewById(R.id.btn_read);
        if (btnRead == null) {
            throw missingViewException(layout, R.id.btn_read);
        }
        Button btnReadOld = layout.findViewById(R.id.btn_read_old);
        if (btnReadOld == null) {
            throw missingViewException(layout, R.id.btn_read_old);
        }
        Button btnRemove = layout.findViewById(R.id.btn_remove);
        if (btnRemove == null) {
            throw missingViewException(layout, R.id.btn_remove);
        }
        Button btnUpdate = layout.findViewById(R.id.btn_update);
        if (btnUpdate == null) {
            throw missingViewException(layout, R.id.btn_update);
        }
        ProgressBar deleteProgressBar = layout.findViewById(R.id.delete_progress_bar);
        if (deleteProgressBar == null) {
            throw missingViewException(layout, R.id.delete_progress_bar);
        }
        Barrier descriptionBottomBarrier = layout.findViewById(R.id.description_bottom_barrier);
        ProgressBar downloadProgressBar = layout.findViewById(R.id.download_progress_bar);
        if (downloadProgressBar == null) {
            throw missingViewException(layout, R.id.download_progress_bar);
        }
        TextView downloadProgressSize = layout.findViewById(R.id.download_progress_size);
        if (downloadProgressSize == null) {
            throw missingViewException(layout, R.id.download_progress_size);
        }
        Guideline guidelineDateStatStart = layout.findViewById(R.id.guideline_date_stat_start);
        Guideline guidelineRightPaneStart = layout.findViewById(R.id.guideline_right_pane_start);
        Guideline guidelineTopMargin = layout.findViewById(R.id.guideline_top_margin);
        ProgressBar installProgressBar = layout.findViewById(R.id.install_progress_bar);
        if (installProgressBar == null) {
            throw missingViewException(layout, R.id.install_progress_bar);
        }
        TextView cpdPointsView = layout.findViewById(R.id.library_textview_cpd_points);
        if (cpdPointsView == null) {
            throw missingViewException(layout, R.id.library_textview_cpd_points);
        }
        // The completion flash, the icon and the cover are not required. onStart, onStop,
        // loadCover and refresh check the cover and the flash for null before using them.
        FrameLayout completionFlash = layout.findViewById(R.id.publication_completion_flash);
        ImageView completionIcon = layout.findViewById(R.id.publication_completion_icon);
        ImageView cover = layout.findViewById(R.id.publication_cover);
        TextView downloadSize = layout.findViewById(R.id.publication_download_size);
        if (downloadSize == null) {
            throw missingViewException(layout, R.id.publication_download_size);
        }
        TextView installedSize = layout.findViewById(R.id.publication_installed_size);
        if (installedSize == null) {
            throw missingViewException(layout, R.id.publication_installed_size);
        }
        TextView subtitle = layout.findViewById(R.id.publication_subtitle);
        if (subtitle == null) {
            throw missingViewException(layout, R.id.publication_subtitle);
        }
        TextView title = layout.findViewById(R.id.publication_title);
        if (title == null) {
            throw missingViewException(layout, R.id.publication_title);
        }
        TextView updateSize = layout.findViewById(R.id.publication_update_size);
        if (updateSize == null) {
            throw missingViewException(layout, R.id.publication_update_size);
        }
        TextView shortDescription = layout.findViewById(R.id.short_description);
        if (shortDescription == null) {
            throw missingViewException(layout, R.id.short_description);
        }
        Barrier statsBottomBarrier = layout.findViewById(R.id.stats_bottom_barrier);
        TextView dateLabel = layout.findViewById(R.id.txt_date_label);
        if (dateLabel == null) {
            throw missingViewException(layout, R.id.txt_date_label);
        }
        TextView dateValue = layout.findViewById(R.id.txt_date_value);
        if (dateValue == null) {
            throw missingViewException(layout, R.id.txt_date_value);
        }
        TextView metricLabel = layout.findViewById(R.id.txt_metric_label);
        if (metricLabel == null) {
            throw missingViewException(layout, R.id.txt_metric_label);
        }
        TextView metricValue = layout.findViewById(R.id.txt_metric_value);
        if (metricValue == null) {
            throw missingViewException(layout, R.id.txt_metric_value);
        }
        TextView notStarted = layout.findViewById(R.id.txt_not_started);
        if (notStarted == null) {
            throw missingViewException(layout, R.id.txt_not_started);
        }
        TextView status = layout.findViewById(R.id.txt_status);
        if (status == null) {
            throw missingViewException(layout, R.id.txt_status);
        }
        // The completion icon and the unchecked guidelines and barriers are not part of this
        // binding.
        this.detailsBinding = new PublicationDetailsBinding(btnCancelDownload, btnDownload, btnRead, btnReadOld,
                btnRemove, btnUpdate, deleteProgressBar, downloadProgressBar, downloadProgressSize,
                installProgressBar, cpdPointsView, completionFlash, cover, downloadSize, installedSize, subtitle,
                title, updateSize, shortDescription, dateLabel, dateValue, metricLabel, metricValue, notStarted,
                status);
        setContentView(this.rootBinding.rootView);

        // The layout supplies its own back button, and all four action bar display options are
        // turned off.
        ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setDisplayShowCustomEnabled(false);
        }
        Resources res = getResources();
        // When the resource flag is set, the window is given fixed dialog dimensions.
        if (res.getBoolean(R.bool.library_publication_details_as_dialog)) {
            getWindow().setLayout(res.getDimensionPixelSize(R.dimen.library_publication_details_dialog_width), res.getDimensionPixelSize(R.dimen.library_publication_details_dialog_height));
        }
        this.rootBinding.btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                PublicationDetailsActivity.this.finish();
            }
        });
        // onResume and onPause use this watcher, so it is created on every path that keeps the
        // activity open.
        this.downloadWatcher = new ExtractPublicationService.DownloadWatcher(this);
        // Sync starts only on a fresh creation, not after recreation, only with an auth token and
        // only for download status 3 or 5. A manifest whose publicationCode is the string "error"
        // is not synced.
        if (savedInstanceState == null && AppSupport.hasAuthToken(BearApplication.instance) && (publication.downloadStatus == 3 || publication.downloadStatus == 5)) {
            PublicationManifest manifest = PublicationManifest.load(new BookStorage(this, this.publicationCode));
            if (!"error".equals(manifest.publicationCode)) {
                SyncHelper.startPublicationSync(manifest, true);
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Null when onCreate finished early for a missing publication.
        if (this.downloadWatcher != null) {
            // Clearing these drops the watcher's references to this activity and its receiver.
            this.downloadWatcher.activity = null;
            this.downloadWatcher.completionReceiver = null;
            this.downloadWatcher = null;
        }
    }

    /**
     * Undoes the registrations made in onResume or by refresh while resumed: the watcher's
     * completion receiver, the delete and install listeners and the download observer. The fields
     * are kept, so onResume can add them back.
     */
    @Override
    public final void onPause() {
        super.onPause();
        this.isResumed = false;
        this.downloadWatcher.activity.unregisterReceiver(this.downloadWatcher.completionReceiver);
        if (this.deleteListener != null) {
            // The managers keep listener sets per code; a null set means nothing is registered for
            // this code.
            Set<PublicationDownloadManager.ProgressListener> s = PublicationDownloadManager.deleteListeners.get(this.publicationCode);
            if (s != null) {
                s.remove(this.deleteListener);
            }
        }
        if (this.installListener != null) {
            Set<ExtractPublicationService.ProgressListener> s = ExtractPublicationService.progressListeners.get(this.publicationCode);
            if (s != null) {
                s.remove(this.installListener);
            }
        }
        if (this.downloadObserver != null) {
            DownloadObserver.unregister(this.downloadObserver);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Lets the watcher pick up downloads before the listeners below are re-added.
        this.downloadWatcher.resumePendingDownloads();
        if (this.deleteListener != null) {
            PublicationDownloadManager.addDeleteListener(this.publicationCode, this.deleteListener);
        }
        if (this.installListener != null) {
            ExtractPublicationService.addProgressListener(this.publicationCode, this.installListener);
        }
        if (this.downloadObserver != null) {
            this.downloadObserver.outerActivity().getContentResolver().registerContentObserver(this.downloadObserver.downloadUri, false, this.downloadObserver);
        }
        // Set last, so from this point refresh registers any listener it creates itself.
        this.isResumed = true;
    }

    /**
     * Registers for change notices before refresh, so a change made after the read is still
     * delivered. With the usual start-then-resume order, refresh runs here while isResumed is
     * false; it creates the listeners it needs, and onResume registers them.
     */
    @Override
    public final void onStart() {
        super.onStart();
        PublicationChangeNotifier.addListener(this.publicationCode, this);
        if (this.detailsBinding.publicationCover != null) {
            // Cover notices matter only when the layout has a cover view.
            CoverCache.listeners.add(this);
        }
        refresh();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Mirrors onStart. The same cover check keeps the add and remove on CoverCache paired.
        PublicationChangeNotifier.removeListener(this.publicationCode, this);
        if (this.detailsBinding.publicationCover != null) {
            CoverCache.listeners.remove(this);
        }
    }

    @Override
    public final void onPublicationChanged(String pubcode) {
        if (pubcode.equals(this.publicationCode)) {
            // refresh touches views, so it is posted with runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    PublicationDetailsActivity.this.refresh();
                }
            });
        }
    }

    @Override
    public final void onCoverReady(String pubcode) {
        if (pubcode.equals(this.publicationCode)) {
            loadCover();
        }
    }

    /**
     * Uses the cached bitmap when CoverCache has one and the placeholder drawable otherwise.
     * onCoverReady calls this again once a cover arrives.
     */
    public final void loadCover() {
        if (this.detailsBinding.publicationCover != null) {
            Bitmap coverBitmap = CoverCache.getBitmap(this.publicationCode);
            if (coverBitmap != null) {
                this.detailsBinding.publicationCover.setImageBitmap(coverBitmap);
                return;
            }
            this.detailsBinding.publicationCover.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.dummy_cover, null));
        }
    }

    /**
     * Rebuilds the screen from the current record and can run any number of times. Each section
     * sets both the visibility and the click listener in every branch, and hidden buttons lose
     * their listeners. It also creates or drops the download observer and the install and delete
     * listeners to match the chosen bar. If the record has gone from the store, the screen closes.
     */
    public final void refresh() {
        PublicationStore.Publication publication = PublicationStore.getByCode(this.publicationCode);
        if (publication == null) {
            finish();
            return;
        }
        boolean canDownload;
        boolean canUpdate;
        this.detailsBinding.publicationTitle.setText(publication.title);
        setTextOrHide(publication.subtitle, this.detailsBinding.publicationSubtitle, false);
        setTextOrHide(publication.description, this.detailsBinding.shortDescription, false);
        // Same rule as ReadButtonListener: purchase status 10 and download status 3 or 5.
        boolean isOpenable = (publication.purchaseStatus == 10) && (publication.downloadStatus == 3 || publication.downloadStatus == 5);
        if (isOpenable) {
            this.detailsBinding.btnRead.setOnClickListener(new ReadButtonListener());
            this.detailsBinding.btnRead.setVisibility(View.VISIBLE);
        } else {
            this.detailsBinding.btnRead.setOnClickListener(null);
            this.detailsBinding.btnRead.setVisibility(View.GONE);
        }
        // && binds tighter than ||, so the version check applies only to status 5. Download is
        // offered at status 0, and update at status 5 with a newer server version, both only at
        // purchase status 10. Example: status 5, version 2 and serverVersion 3 shows update;
        // serverVersion 2 shows neither.
        boolean canChange = publication.purchaseStatus == 10 && (publication.downloadStatus == 0 || publication.downloadStatus == 5 && publication.serverVersion > publication.version);
        if (canChange) {
            canDownload = publication.downloadStatus == 0;
            canUpdate = !canDownload;
        } else {
            canDownload = false;
            canUpdate = false;
        }
        if (canDownload) {
            this.detailsBinding.btnDownload.setOnClickListener(new DownloadButtonListener());
            this.detailsBinding.btnDownload.setVisibility(View.VISIBLE);
            // While the button is shown, an unknown size uses INVISIBLE so its space stays
            // reserved. When the button is hidden, the size text is GONE.
            if (publication.downloadSize != null) {
                setTextOrHide(Formatter.formatFileSize(this, publication.downloadSize), this.detailsBinding.publicationDownloadSize, true);
            } else {
                setTextOrHide(null, this.detailsBinding.publicationDownloadSize, true);
            }
        } else {
            this.detailsBinding.btnDownload.setOnClickListener(null);
            this.detailsBinding.btnDownload.setVisibility(View.GONE);
            setTextOrHide(null, this.detailsBinding.publicationDownloadSize, false);
        }
        if (canUpdate) {
            this.detailsBinding.btnUpdate.setOnClickListener(new DownloadButtonListener());
            this.detailsBinding.btnUpdate.setVisibility(View.VISIBLE);
            if (publication.downloadSize != null) {
                setTextOrHide(Formatter.formatFileSize(this, publication.downloadSize), this.detailsBinding.publicationUpdateSize, true);
            } else {
                setTextOrHide(null, this.detailsBinding.publicationUpdateSize, true);
            }
        } else {
            this.detailsBinding.btnUpdate.setOnClickListener(null);
            this.detailsBinding.btnUpdate.setVisibility(View.GONE);
            setTextOrHide(null, this.detailsBinding.publicationUpdateSize, false);
        }
        if (publication.downloadStatus == 3 || publication.downloadStatus == 5) {
            this.detailsBinding.btnRemove.setOnClickListener(new RemoveButtonListener());
            this.detailsBinding.btnRemove.setVisibility(View.VISIBLE);
            // The installed size comes from the record. If it is missing, a size task is started
            // and the text stays hidden for now.
            if (publication.installedSize != null) {
                setTextOrHide(Formatter.formatFileSize(this, publication.installedSize), this.detailsBinding.publicationInstalledSize, false);
            } else {
                SizeLoader.startSizeTask(this.publicationCode);
                setTextOrHide(null, this.detailsBinding.publicationInstalledSize, false);
            }
        } else {
            this.detailsBinding.btnRemove.setOnClickListener(null);
            this.detailsBinding.btnRemove.setVisibility(View.GONE);
            setTextOrHide(null, this.detailsBinding.publicationInstalledSize, false);
        }
        // A second read button appears only at download status 5, the status that can also show
        // the update button.
        if (publication.purchaseStatus == 10 && publication.downloadStatus == 5) {
            this.detailsBinding.btnReadOld.setOnClickListener(new ReadButtonListener());
            this.detailsBinding.btnReadOld.setVisibility(View.VISIBLE);
        } else {
            this.detailsBinding.btnReadOld.setOnClickListener(null);
            this.detailsBinding.btnReadOld.setVisibility(View.GONE);
        }
        // Show "not started" only when there is no activity at all
        boolean hasProgress = publication.progressMetric > 0
                || publication.completeness == 103
                || publication.mainTestScore != null
                || publication.serverLastActive != null
                || publication.localLastActive != null;
        // Completeness 103 counts as activity even when there are no dates or score.
        if (hasProgress) {
            this.detailsBinding.txtNotStarted.setVisibility(View.GONE);
        } else {
            this.detailsBinding.txtNotStarted.setVisibility(View.VISIBLE);
        }
        // Completion / last active date
        boolean isCompleted = publication.completeness == 103 && publication.completedTimestamp != null;
        // Takes the later of the server and local last-active times, or whichever one exists. Both
        // are read as epoch seconds below.
        Integer lastActiveTs;
        if (publication.serverLastActive == null && publication.localLastActive == null) {
            lastActiveTs = null;
        } else if (publication.serverLastActive != null) {
            if (publication.localLastActive != null) {
                lastActiveTs = Math.max(publication.serverLastActive, publication.localLastActive);
            } else {
                lastActiveTs = publication.serverLastActive;
            }
        } else {
            lastActiveTs = publication.localLastActive;
        }
        // The completed date takes precedence over last-active. Completeness 103 with no completed
        // timestamp falls through to the last-active date.
        boolean hasLastActive = !isCompleted && lastActiveTs != null;
        String dateText;
        if (isCompleted) {
            setLabel(R.string.pub_details_label_completed, this.detailsBinding.txtDateLabel);
            dateText = publication.getCompletedDate();
            setTextOrHide(dateText, this.detailsBinding.txtDateValue, false);
        } else if (!hasLastActive) {
            setTextOrHide(null, this.detailsBinding.txtDateLabel, false);
            setTextOrHide(null, this.detailsBinding.txtDateValue, false);
        } else {
            setLabel(R.string.pub_details_label_last_active, this.detailsBinding.txtDateLabel);
            // Compared by calendar day in the device time zone, so activity late yesterday counts
            // as 1 day ago.
            LocalDateTime activeDateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(lastActiveTs.intValue()), ZoneId.systemDefault());
            LocalDate activeDate = activeDateTime.toLocalDate();
            LocalDate today = LocalDate.now();
            long daysAgo = ChronoUnit.DAYS.between(activeDate, today);
            // Zero, or a negative count from a future timestamp, reads as today. Days 1 to 13 use
            // the plural count, 14 to 29 the this-month text, 30 to 365 whole 30-day months, and
            // 366 and above the year-plus text.
            if (daysAgo <= 0) {
                dateText = getString(R.string.pub_details_last_active_today);
            } else if (daysAgo < 14) {
                dateText = getResources().getQuantityString(R.plurals.pub_details_last_active_n_days_ago, (int) daysAgo, (int) daysAgo);
            } else if (daysAgo < 30) {
                dateText = getString(R.string.pub_details_last_active_this_month);
            } else if (daysAgo < 366) {
                // Integer division: 45 days gives 1 month and 365 days gives 12.
                int months = (int) daysAgo / 30;
                dateText = getResources().getQuantityString(R.plurals.pub_details_last_active_n_months_ago, months, months);
            } else {
                dateText = getString(R.string.pub_details_last_active_year_plus);
            }
            setTextOrHide(dateText, this.detailsBinding.txtDateValue, false);
        }
        // Score or progress metric
        boolean hasMainTestScore = publication.mainTestScore != null;
        // A test score takes precedence over progress. Progress is shown when it is non-negative
        // and either positive or paired with a last-active date, so 0% appears only next to a
        // shown last-active date.
        boolean showProgressText = publication.progressMetric >= 0 && !hasMainTestScore && (publication.progressMetric > 0 || hasLastActive);
        if (hasMainTestScore || showProgressText) {
            int progressValue;
            if (hasMainTestScore) {
                setLabel(R.string.pub_details_label_score, this.detailsBinding.txtMetricLabel);
                progressValue = publication.mainTestScore.intValue();
            } else {
                setLabel(R.string.pub_details_label_progress, this.detailsBinding.txtMetricLabel);
                progressValue = publication.progressMetric;
            }
            NumberFormat numberFormat = NumberFormat.getPercentInstance();
            // Values are whole percentages; the percent formatter expects a fraction, so 75
            // becomes 0.75 before formatting.
            double percentage = progressValue / 100.0d;
            setTextOrHide(numberFormat.format(percentage), this.detailsBinding.txtMetricValue, false);
        } else {
            setTextOrHide(null, this.detailsBinding.txtMetricLabel, false);
            setTextOrHide(null, this.detailsBinding.txtMetricValue, false);
        }
        // Status text and which progress bar to show
        int statusTextId;
        int progressBarId;
        // Picks the status text and the one bar to show. Statuses 1, 4, 6 and 8 get the download
        // bar, 2 and 7 the install bar, and 9 the delete bar. Statuses 0, 3, 5 and any unknown
        // value get none, and only 0, 3 and 5 with purchase status 18 get the locked text.
        switch (publication.downloadStatus) {
            case 0:
            case 3:
            case 5:
                statusTextId = publication.purchaseStatus == 18 ? R.string.pub_ps_locked : 0;
                progressBarId = 0;
                break;
            case 1:
            case 4:
                statusTextId = R.string.pub_status_download_started;
                progressBarId = R.id.download_progress_bar;
                break;
            case 2:
                statusTextId = R.string.pub_status_downloaded;
                progressBarId = R.id.install_progress_bar;
                break;
            case 6:
            case 8:
                statusTextId = R.string.pub_status_downloading_update;
                progressBarId = R.id.download_progress_bar;
                break;
            case 7:
                statusTextId = R.string.pub_status_downloaded_update;
                progressBarId = R.id.install_progress_bar;
                break;
            case 9:
                statusTextId = R.string.pub_status_deleting;
                progressBarId = R.id.delete_progress_bar;
                break;
            default:
                statusTextId = 0;
                progressBarId = 0;
                break;
        }
        // A text id of 0 hides the status line through setLabel.
        setLabel(statusTextId, this.detailsBinding.txtStatus);
        // While the download bar shows, cancel is offered and an observer is kept for the current
        // downloadId.
        if (progressBarId == R.id.download_progress_bar) {
            this.detailsBinding.downloadProgressBar.setVisibility(View.VISIBLE);
            this.detailsBinding.btnCancelDownload.setVisibility(View.VISIBLE);
            this.detailsBinding.btnCancelDownload.setOnClickListener(new CancelDownloadListener());
            if (publication.downloadSize != null) {
                setTextOrHide(Formatter.formatFileSize(this, publication.downloadSize), this.detailsBinding.downloadProgressSize, false);
            } else {
                setTextOrHide(null, this.detailsBinding.downloadProgressSize, false);
            }
            if (this.downloadObserver != null) {
                // A different downloadId, for example after a cancel and a restart, replaces the
                // observer, so the bar stops following the old row.
                if (this.downloadObserver.downloadId != publication.downloadId) {
                    DownloadObserver.unregister(this.downloadObserver);
                    this.downloadObserver = null;
                }
            }
            if (this.downloadObserver == null) {
                this.downloadObserver = new DownloadObserver(publication.downloadId, publication.downloadSize);
                // Registered now only when resumed; otherwise onResume registers it.
                if (this.isResumed) {
                    getContentResolver().registerContentObserver(this.downloadObserver.downloadUri, false, this.downloadObserver);
                }
            }
        } else {
            this.detailsBinding.downloadProgressBar.setVisibility(View.GONE);
            this.detailsBinding.btnCancelDownload.setVisibility(View.GONE);
            this.detailsBinding.btnCancelDownload.setOnClickListener(null);
            setTextOrHide(null, this.detailsBinding.downloadProgressSize, false);
            if (this.downloadObserver != null) {
                DownloadObserver.unregister(this.downloadObserver);
            }
            this.downloadObserver = null;
        }
        if (progressBarId == R.id.install_progress_bar) {
            this.detailsBinding.installProgressBar.setVisibility(View.VISIBLE);
            // Created once and kept across refreshes while the install bar stays visible, so the
            // service holds a single instance.
            if (this.installListener == null) {
                this.installListener = new InstallProgressListener();
                if (this.isResumed) {
                    ExtractPublicationService.addProgressListener(this.publicationCode, this.installListener);
                }
            }
        } else {
            this.detailsBinding.installProgressBar.setVisibility(View.GONE);
            if (this.installListener != null) {
                // Removed from the service's per-code set before the field is cleared, so the
                // service stops calling a listener that onPause could no longer reach.
                Set<ExtractPublicationService.ProgressListener> s = ExtractPublicationService.progressListeners.get(this.publicationCode);
                if (s != null) {
                    s.remove(this.installListener);
                }
                this.installListener = null;
            }
        }
        if (progressBarId == R.id.delete_progress_bar) {
            this.detailsBinding.deleteProgressBar.setVisibility(View.VISIBLE);
            // Created once and kept while the delete bar stays visible, registered now only when
            // resumed.
            if (this.deleteListener == null) {
                this.deleteListener = new DeleteProgressListener();
                if (this.isResumed) {
                    PublicationDownloadManager.addDeleteListener(this.publicationCode, this.deleteListener);
                }
            }
        } else {
            this.detailsBinding.deleteProgressBar.setVisibility(View.GONE);
            if (this.deleteListener != null) {
                // Removed from the manager's per-code set before the field is cleared.
                Set<PublicationDownloadManager.ProgressListener> s = PublicationDownloadManager.deleteListeners.get(this.publicationCode);
                if (s != null) {
                    s.remove(this.deleteListener);
                }
            }
            this.deleteListener = null;
        }
        // The flash view is optional in the layout; when present, it is shown for completeness
        // 103.
        if (this.detailsBinding.publicationCompletionFlash != null) {
            if (publication.completeness == 103) {
                this.detailsBinding.publicationCompletionFlash.setVisibility(View.VISIBLE);
            } else {
                this.detailsBinding.publicationCompletionFlash.setVisibility(View.GONE);
            }
        }
        String cpdPointsText = null;
        Integer cpdPoints = publication.cpdPoints;
        if (cpdPoints != null) {
            // The point count chooses the plural form and is also passed as the format argument. A
            // null count hides the text.
            cpdPointsText = getResources().getQuantityString(R.plurals.pub_details_cpd_points, cpdPoints.intValue(), cpdPoints);
        }
        setTextOrHide(cpdPointsText, this.detailsBinding.libraryTextviewCpdPoints, false);
        loadCover();
    }

    /**
     * Null text clears and hides the view: INVISIBLE keeps its layout space and GONE removes it.
     * refresh passes true only for the size texts beside a visible download or update button.
     */
    public final void setTextOrHide(String text, TextView textView, boolean invisible) {
        if (text == null) {
            textView.setText(null);
            textView.setVisibility(invisible ? View.INVISIBLE : View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Treats resource id 0 as no label, so callers can hide a label by passing 0, as the status
     * switch does.
     */
    public final void setLabel(int labelId, TextView label) {
        setTextOrHide(labelId == 0 ? null : getString(labelId), label, false);
    }

    /**
     * Starts the reader for this code, finishing this screen after starting it. If the
     * per-publication preferences file ("pub." plus the code) holds a "current_page" value, it is
     * passed as the page to open.
     */
    private void openPublication() {
        Intent intent = new Intent(this.getApplicationContext(), ReaderActivity.class);
        intent.putExtra("fs_publication_code", this.publicationCode);
        String page = getApplicationContext().getSharedPreferences("pub." + this.publicationCode, Context.MODE_PRIVATE).getString("current_page", null);
        if (page != null) {
            intent.putExtra("page_id", page);
        }
        startActivity(intent);
        finish();
    }
}
