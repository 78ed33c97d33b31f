/*
 * Base for activities that each show one blob of the current publication. onCreate resolves the
 * intent's blob id into blobData, locks the orientation except for animations, restores the
 * task-done flag and inflates the blob's layout. A followed link either opens another blob
 * activity for result or, when it names a page, finishes with result 5 and the page id.
 * onActivityResult passes close and page-link results upward, so a chain of nested blob activities
 * unwinds to its first caller.
 */
package app.blob;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import app.bridge.BaseActivity;
import app.bridge.Chapter;
import app.bridge.PublicationManifest;

import api.SyncHelper;

import app.sync.ProgressStore;
import app.sync.PublicationStore;
import app.sync.ProgressPercentTask;

import java.util.ArrayList;

import uk.co.dalnotra.reader.ui.BearWebView;
import uk.co.dalnotra.reader.ui.blob.BlobAnimationActivity;
import uk.co.dalnotra.reader.ui.blob.BlobAnswerImageActivity;
import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;
import uk.co.dalnotra.reader.ui.blob.BlobImageActivity;
import uk.co.dalnotra.reader.ui.blob.BlobKaraokeActivity;
import uk.co.dalnotra.reader.ui.blob.BlobVideoActivity;
import uk.nimbl.hackneyvs.R;

public abstract class BaseReaderActivity extends BaseActivity implements View.OnClickListener,
        BearWebView.OnBearLinkFollowedListener {
    
    /**
     * Request code for every blob launch; onActivityResult ignores results for any other code.
     */
    private static final int REQUEST_LAUNCH_BLOB_ACTIVITY = 1;
    /**
     * progressGranularity value under which completed tasks are stored as progress rows.
     */
    private static final int PROGRESS_GRANULARITY_TASK = 2;

    public Chapter.BlobState blobData;
    /**
     * Set once a link has started a child blob activity and cleared through resetLinkState when
     * its result arrives, so repeated taps open only one child.
     */
    public boolean linkOpened = false;
    public ArrayList<View> positionMarkers;
    /**
     * Kept in saved state so a recreated activity does not record the same task again.
     */
    public boolean taskMarkedDone = false;

    public int currentPosition = -1;
    public ColorDrawable activeMarkerDrawable = null;
    public ColorDrawable inactiveMarkerDrawable = null;

    @Override
    public final void onBearLinkFollowed(String id) {
        final PublicationManifest pub = publication;

        if (linkOpened) return;

        try {
            final Chapter.BlobState blob = pub.getBlob(id);
            launchBlobActivity(this, blob);
            // Set only after a successful launch; if the id is not a blob, the flag stays false.
            linkOpened = true;
        }
        catch (PublicationManifest.NotFoundException e) {

            // Not a blob, so it's presumably a page, but we need to check
            try {
                // Used only as an existence check; if the id is neither a blob nor a page, the
                // link is ignored.
                pub.getPageById(id);

                // We found the id in a page, so return to the caller with it
                setResult(5, new Intent().putExtra("blob_page_link_id", id));
                finish();
            } catch (PublicationManifest.NotFoundException err) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getExtras();
        final String blobId = extras.getString("blob_id");
        if (blobId == null) {
            throw new IllegalStateException("BlobActivity created with no blob id");
        }

        try {
            blobData = publication.getBlob(blobId);
        }
        catch (PublicationManifest.NotFoundException e) {
            throw new IllegalStateException("BlobActivity created with unknown blob id " + blobId, e);
        }

        // Set orientation
        // (Don't force animations into a specific orientation.)
        if (!isAnimationBlob()) {
            // Locks the orientation the activity opened in, picking the reverse variant from the
            // display rotation: portrait at rotation 90 or 180 becomes reverse portrait, landscape
            // at 0 or 90 stays landscape. Any other configuration leaves orientation unlocked.
            int rot;
            switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    rot = getWindowManager().getDefaultDisplay().getRotation();
                    if (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_180) {
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    } else {
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    rot = getWindowManager().getDefaultDisplay().getRotation();
                    if (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_90) {
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                    break;
            }
        }

        if (savedInstanceState!=null) {
            taskMarkedDone = savedInstanceState.getBoolean("task_marked_as_done");
        }
        // updatePositionMarkers does nothing unless this layout contains R.id.blob_position_row.
        setContentView(blobData.layoutRes);
    }

    public boolean isAnimationBlob() {
        return this instanceof BlobAnimationActivity;
    }

    /**
     * The context must be a BaseActivity, since its publication code is copied into the extras.
     * The first non-null media field picks the activity, in the order karaoke, video, image,
     * answer image, animation, else HTML; a blob with both video and image opens the video
     * activity.
     */
    public static void launchBlobActivity(Activity context, Chapter.BlobState blob) {
        Bundle args = new Bundle();
        args.putString("blob_id", blob.id);
        args.putString(BaseActivity.EXTRA_PUBLICATION_CODE, ((BaseActivity) context).publicationCode);

        final Class<?> activityClass;
        if (blob.karaoke != null) {
            activityClass = BlobKaraokeActivity.class;
        }
        else if (blob.video != null) {
            activityClass = BlobVideoActivity.class;
        }
        else if (blob.image != null) {
            activityClass = BlobImageActivity.class;
        }
        else if (blob.answerImage != null) {
            activityClass = BlobAnswerImageActivity.class;
        }
        else if (blob.animation != null) {
            activityClass = BlobAnimationActivity.class;
        }
        else {
            activityClass = BlobHtmlActivity.class;
        }

        Intent intent = new Intent(context, activityClass);
        intent.putExtras(args);
        context.startActivityForResult(intent, REQUEST_LAUNCH_BLOB_ACTIVITY);
    }

    public int getPositionColor() {
        return R.color.blob_position;
    }

    /**
     * Rebuilds the row only when count differs from the current marker list; the two drawables are
     * created once and shared by all markers. Going from 3 markers to 5 removes the 3 views and
     * inflates 5 new ones.
     */
    public final void updatePositionMarkers(int count) {
        if (activeMarkerDrawable == null) {
            activeMarkerDrawable = new ColorDrawable(getResources().getColor(R.color.blob_position_current));
        }
        if (inactiveMarkerDrawable == null) {
            int colour = getPositionColor();
            inactiveMarkerDrawable = new ColorDrawable(getResources().getColor(colour));
        }

        if (positionMarkers != null && count == positionMarkers.size()) {
            return;
        }

        final ViewGroup row = (ViewGroup) findViewById(R.id.blob_position_row);
        if (row == null) {
            return;
        }

        // A String tag on the row names the marker layout; getIdentifier returns 0 for an unknown
        // name, which keeps the horizontal default.
        final Object mode = row.getTag();
        int markerRes = R.layout.blob_chrome_position_marker_view_horizontal; // default to horizontal
        if (mode != null && mode instanceof String) {
            int res = getResources().getIdentifier((String) mode, "layout", getPackageName());
            if (res != 0) markerRes = res;
        }

        if (positionMarkers != null) {
            for (View v : positionMarkers) row.removeView(v);
            positionMarkers.clear();
        }
        else {
            positionMarkers = new ArrayList<>();
        }

        LayoutInflater inflater = getLayoutInflater();

        for (int i = 0 ; i < count ; ++i) {
            // Inflated without attaching so the row supplies layout params, then added explicitly.
            View marker = inflater.inflate(markerRes, row, false);
            row.addView(marker);
            positionMarkers.add(marker);
        }

        // New markers start unhighlighted, so the stored position is applied again.
        if (currentPosition != -1) {
            highlightPosition(currentPosition);
        }
    }

    /**
     * Resets the old marker to inactive and highlights the new one. currentPosition is stored even
     * when markers are missing or the index is out of range, so updatePositionMarkers can apply it
     * once the row exists.
     */
    public final void highlightPosition(int pos) {
        if (positionMarkers != null && currentPosition != -1) {
            try {
                positionMarkers.get(currentPosition).setBackground(inactiveMarkerDrawable);
            }
            catch (IndexOutOfBoundsException ignored) {}
        }

        currentPosition = pos;

        if (positionMarkers == null) {
            return;
        }

        try {
            positionMarkers.get(currentPosition).setBackground(activeMarkerDrawable);
        }
        catch (IndexOutOfBoundsException ignored) {}
    }

    /**
     * Runs at most once per activity, including across recreation. Only when the publication
     * tracks progress per task and the blob has a task does it store a progress row, update the
     * local last-active time if that row is new, and start a publication sync even if it is not.
     */
    public final void recordTaskCompletion() {
        if (taskMarkedDone) {
            return;
        }
        taskMarkedDone = true;
        final PublicationManifest pub = publication;
        final int granularity = pub.progressGranularity;
        if (granularity == PROGRESS_GRANULARITY_TASK) {
            final Chapter.BlobState blob = blobData;
            final Chapter.TaskPage task = blob.task;
            if (task != null) {
                final Chapter chapter = blob.chapter;

                boolean added = addTaskProgress(pub, chapter, task);

                if (added) {
                    PublicationStore.updateLocalLastActive(publicationCode);
                }

                SyncHelper.startPublicationSync(publication, false);
            }
        }

        getLocalClassName();
        final Chapter.TaskPage task = blobData.task;
    }

    /**
     * Inserts a completed, not-yet-uploaded row; CONFLICT_IGNORE makes the insert return -1 when a
     * conflicting row exists, so a repeat completion returns false. The percentage task starts
     * either way.
     */
    private static boolean addTaskProgress(PublicationManifest pub, Chapter chapter, Chapter.TaskPage task) {
        if (pub.progressGranularity != PROGRESS_GRANULARITY_TASK) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("publication_code", pub.publicationCode);
        values.put("chapter_id", chapter.id);
        values.put("task_id", task.taskId);
        values.put("is_completed", 1);
        values.put("is_uploaded", 0);
        final boolean addedTask = ProgressStore.getDbHelper().insertWithConflict("progress", values, SQLiteDatabase.CONFLICT_IGNORE) != -1L;
        if (pub.progressGranularity == PROGRESS_GRANULARITY_TASK) {
            new ProgressPercentTask(pub).execute();
        }
        return addedTask;
    }

    @Override
    public final void onBackPressed() {
        // Result 1 falls into the parent's default case, so only this activity closes.
        setResult(1);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.blob_btn_close) {
            // Result 2 makes a parent blob activity finish with 4, closing the whole chain.
            setResult(2);
            finish();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LAUNCH_BLOB_ACTIVITY) {
            resetLinkState();
            // Codes 2, 3 and 4 collapse into 4 so closure passes up every level; 5 is forwarded
            // with its data; anything else, such as a back press, leaves this activity open.
            switch (resultCode) {
                default: break;
                case 2:
                case 3:
                case 4:
                    // Pass on closure information
                    setResult(4);
                    finish();
                    break;
                case 5:
                    setResult(resultCode, data);
                    finish();
                    break;
            }
        }
    }

    public void resetLinkState() {
        linkOpened = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("task_marked_as_done", taskMarkedDone);
    }
}
