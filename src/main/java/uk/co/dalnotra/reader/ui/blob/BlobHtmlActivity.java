/*
 * Hosts an interactive HTML blob in a BearWebView and exposes a PolarBridge to its JavaScript
 * under the name "polar". The page calls back through JsBridge to set position markers, captions
 * and buttons, play short clips, control long audio tracks, save its state, close or restart the
 * blob, and record quiz scores or self-evaluation ratings. Native events reach the page through
 * sendEvent: button tags, audio interruptions and the end of a recording. The page state
 * (polarState) and the tokens of prepared long audio players survive instance-state saves, except
 * during a restart. onStop releases long players and keeps their positions in the stored-text
 * database or in bridge data.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.TextView;

import app.audio.AudioPlayer;
import app.audio.AudioRecorder;

import app.blob.BaseReaderActivity;

import app.bridge.Chapter;
import app.bridge.PolarBridge;
import app.bridge.PublicationManifest;

import app.sync.PerformanceInsertTransaction;
import app.sync.PerformanceStore;
import app.sync.PublicationStore;
import app.sync.PublicationSyncTask;
import app.sync.SelfEvaluationDao;
import app.sync.StoredTextDao;
import app.sync.TableColumns;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import app.reader.AppUtils;
import app.reader.BookStorage;

import api.SyncHelper;

import uk.co.dalnotra.reader.ui.BearWebView;
import uk.nimbl.hackneyvs.R;

public class BlobHtmlActivity extends BaseReaderActivity {
    public BearWebView webView;
    public ViewGroup buttonBar;
    public TextView caption;
    public AudioRecorder audioManager;
    public AudioCallbacks audioListener;
    /**
     * Set only by restartBlob. While true, state is not saved, audio events are not sent to the
     * page, and onStop releases long audio players.
     */
    public boolean recreating = false;
    public PolarBridge bridge;
    /**
     * Holds the String tokens of long audio players that prepared successfully. onStop walks it to
     * release those players when the activity finishes or restarts.
     */
    public HashSet longAudioTokens = new HashSet();
    /**
     * Opaque state string that the page hands over through saveState and reads back through
     * loadState. It is null for a fresh start.
     */
    public String polarState = null;
    /**
     * Audio id of a recording that waits on the permission request with code 201.
     * onRequestPermissionsResult consumes it and clears it.
     */
    public String pendingAudioId;

    @Override
    public final boolean isImmersive() { return true; }

    @Override
    public final void resetLinkState() {
        // Tells the page that a linked blob it opened has been closed.
        linkOpened = false;
        if (webView != null)
            webView.sendEvent("closed-blob");
    }

    public static final int DEFAULT_FLAG = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore the blob state and the long audio tokens
        if (savedInstanceState != null) {
            // Restores the page's saved state and the tokens of long audio players. The saved
            // state is later handed back to the page through loadState.
            polarState = savedInstanceState.getString("polar_state");
            // Tokens are restored into the set so that a later onStop can still release the
            // players they name.
            ArrayList<String> tokens = savedInstanceState.getStringArrayList("long_audio_tokens");
            if (tokens != null)
                longAudioTokens.addAll(tokens);
        }

        // Find our controls
        buttonBar = findViewById(R.id.blob_button_bar);
        caption = findViewById(R.id.blob_caption);
        webView = findViewById(R.id.blob_html_webview);

        // Views tagged USES_VIEWPORT get a wide viewport with overview mode
        if ("USES_VIEWPORT".equals(webView.getTag())) {
            WebSettings settings = webView.getSettings();
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        }

        webView.setOnBearLinkFollowedListener(this);
        // One AudioRecorder is shared through a static instance. It is created with the first
        // activity that needs it and reused afterwards.
        if (AudioRecorder.instance == null)
            AudioRecorder.instance = new AudioRecorder(this);
        audioManager = AudioRecorder.instance;
        audioListener = new AudioCallbacks();

        // Bind to the API; add JavaScript object to access it
        PolarBridge.Host host = new JsBridge();
        bridge = new PolarBridge(host, webView.getContext(), publication);
        bridge.chapter = blobData.chapter;
        bridge.blob = blobData;
        // Registered before any page load, because a JavaScript interface only becomes visible to
        // pages loaded after it is added.
        webView.addJavascriptInterface(bridge, "polar");

        final String url = bookStorage.toUriString(blobData.getPath());

        // On API 19+, reload the page with its fixed viewport replaced
        if ("USES_VIEWPORT".equals(webView.getTag()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                String htmlCode = AppUtils.readStream(bookStorage.openStream(blobData.getPath()));
                // Only this exact viewport string is replaced. A page whose viewport is written
                // differently loads unchanged.
                final String WRONG_VIEWPORT = "width=600,initial-scale=0.1,maximum-scale=0.1";
                htmlCode = htmlCode.replace(WRONG_VIEWPORT, "width=600,user-scalable=no");
                // The page's own URL serves as base and history URL, so relative asset links still
                // resolve as they would with loadUrl.
                webView.loadDataWithBaseURL(url, htmlCode, "text/html", "utf-8", url);
            } catch (IOException e) {
                e.printStackTrace();
                webView.loadUrl(url);
            }
        }
        else
            webView.loadUrl(url);

        // Find all controls with a tag and bind
        findViewById(R.id.blob_btn_close).setOnClickListener(this);
        bindTaggedButtons(buttonBar);
    }

    /**
     * Walks the layout recursively, descending into nested groups before checking the group
     * itself. Every view with a non-null tag gets a click listener that sends that tag to the
     * page. The close button, the WebView and the position row are skipped even if tagged, so
     * their own handling is not replaced. A tagged ViewGroup is bound too.
     */
    public final void bindTaggedButtons(ViewGroup layout) {
        TagClickListener listener = new TagClickListener();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof ViewGroup)
                bindTaggedButtons((ViewGroup) view);
            if (view.getId() == R.id.blob_btn_close ||
                    view.getId() == R.id.blob_html_webview ||
                    view.getId() == R.id.blob_position_row)
                continue;
            if (view.getTag() != null)
                view.setOnClickListener(listener);
        }
    }

    public final class TagClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Send the button's tag to the page as an event
            if (webView != null)
                webView.sendEvent((String) v.getTag());
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (webView != null)
            webView.destroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // During a restart, neither the blob state nor the tokens are saved, so the restarted blob
        // begins fresh. restartBlob sets polarState to null for the same reason.
        if (!recreating) {
            outState.putString("polar_state", polarState);
            outState.putStringArrayList("long_audio_tokens", new ArrayList<>(longAudioTokens));
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        // Returns early if nothing is pending. On a grant, the stored recording is retried. On a
        // denial or an empty result, the page is told that recording finished, so it does not wait
        // forever.
        if (requestCode == 201) {
            if (pendingAudioId == null)
                return;

            // Retry action if permission granted
            if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
                audioManager.startRecording(bookStorage, pendingAudioId, audioListener);
            else
                webView.sendEvent("recording-finished");
            pendingAudioId = null;
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Short-clip playback is stopped on every stop, including configuration changes.
        audioManager.resetPlayback(null);
        audioManager.stopPlayer();
        // A recording is stopped and saved only when the activity is really stopping. During a
        // configuration change playback is only paused.
        if (!isChangingConfigurations()) {
            audioManager.stopRecording();
        }
        // Long players are only released when the activity is going away for good or restarting. A
        // plain stop keeps them and their positions.
        if (isFinishing() || recreating) {
            // Store the positions of the long audio tracks and release them
            for (Object token : longAudioTokens)
                releaseAudio((String) token);
        }
    }

    /**
     * First stores the track position for later resumption: a paused track saves its position, for
     * example "73.5" for 73.5 seconds, and a finished track clears it. The position goes to the
     * stored-text database under the track's historic key, and nothing is saved when that key is
     * missing. Otherwise it goes to the blob's bridge data under "_audio_" plus the id. Then the
     * player is paused, its MediaPlayer is reset and released, and it is dropped from the
     * manager's map.
     */
    public final void releaseAudio(String token) {
        AudioPlayer.PlaybackStatus state = audioManager.getPlaybackStatus(token);
        if (state.id != null) {
            if (!"finished".equals(state.status)) {
                // Remember playback state for future resumption
                String id = state.id;
                double pos = state.position;
                if (hasAudioDatabase()) {
                    String audioPath = getAudioPath(id);
                    if (audioPath != null)
                        StoredTextDao.save(publication.publicationCode, audioPath, Double.toString(pos), false);
                }
                else bridge.setData("blob", "_audio_" + id, Double.toString(pos));
            }
            else {
                // The track finished so reset the "remembered" position
                String id = state.id;
                if (hasAudioDatabase()) {
                    String audioPath = getAudioPath(id);
                    if (audioPath != null)
                        StoredTextDao.save(publication.publicationCode, audioPath, null, false);
                }
                else bridge.delData("blob", "_audio_" + id);
            }
        }

        AudioPlayer player = (AudioPlayer) audioManager.players.get(token);
        if (player != null) {
            // The manager's current-player reference is cleared, so it does not keep pointing at a
            // MediaPlayer that is about to be released.
            if (player == audioManager.player)
                audioManager.player = null;
            player.pause();
            player.mediaPlayer.reset();
            player.mediaPlayer.release();
            audioManager.players.remove(token);
        }
    }

    /**
     * Callbacks from the shared AudioRecorder. They stay silent while the activity finishes or
     * restarts, so events do not reach a page that is going away.
     */
    public final class AudioCallbacks implements AudioRecorder.LoadCallback, AudioRecorder.StopCallback {
        public final BlobHtmlActivity activity = BlobHtmlActivity.this;

        public final void onInterrupted() {
            if (!isFinishing() && !recreating)
                webView.sendEvent("audio-interrupted");
        }

        public final void onRecordingFinished() {
            if (!isFinishing() && !recreating && webView != null)
                webView.sendEvent("recording-finished");
        }
    }

    /**
     * Receives the page's calls. Methods that touch views or the audio manager post their work
     * with runOnUiThread. saveState, loadState, queryLongAudioState and the two record methods run
     * on the calling thread.
     */
    public final class JsBridge implements PolarBridge.Host {
        @Override
        public void setCurrentPosition(final int position) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BlobHtmlActivity.this.highlightPosition(position);
                }
            });
        }

        @Override
        public void setPositionCount(final int count) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BlobHtmlActivity.this.updatePositionMarkers(count);
                }
            });
        }

        @Override
        public void showCaption(final String text) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (caption != null)
                        caption.setText(text);
                }
            });
        }

        @Override
        public void highlightButton() {
        }

        @Override
        public void playAudio(final String audioId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AudioRecorder manager = audioManager;
                    BookStorage bookStorage = BlobHtmlActivity.this.bookStorage;
                    AudioCallbacks listener = audioListener;

                    // Set the listener and pause whatever is playing
                    manager.resetPlayback(listener);
                    manager.stopPlayer();

                    // Start playing the requested track
                    AssetFileDescriptor asset;
                    try {
                        // A clip id maps to the asset path "assets/<id>.mp3". If it cannot be
                        // opened, the page receives "audio-interrupted" instead.
                        asset = bookStorage.openAssetDescriptor("assets/" + audioId + ".mp3");
                    } catch (IOException e) {
                        if (listener != null)
                            listener.onInterrupted();
                        return;
                    }
                    manager.load(asset, listener);
                }
            });
        }

        @Override
        public void cancelAudio() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    audioManager.resetPlayback(audioListener);
                }
            });
        }

        @Override
        public PolarBridge.ActivityHandle getActivity() {
            // Created lazily and reused, so the bridge always gets the same handle.
            if (bridgeState == null)
                bridgeState = new BridgeState();
            return bridgeState;
        }

        @Override
        public void saveState(String state) {
            // Kept only in memory until onSaveInstanceState writes it, unless a restart is in
            // progress.
            polarState = state;
        }

        @Override
        public String loadState() {
            return polarState;
        }

        @Override
        public void evaluateJs(final String script) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:" + script);
                }
            });
        }

        @Override
        public void closeBlob() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Finishes with result code 3 for the activity that launched this blob.
                    setResult(3);
                    finish();
                }
            });
        }

        @Override
        public void restartBlob() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The state is cleared and the flag set before recreate(), so the new instance
                    // starts fresh. onSaveInstanceState then skips saving, and onStop releases the
                    // long players.
                    polarState = null;
                    recreating = true;
                    recreate();
                }
            });
        }

        @Override
        public void recordSelfEvaluationResponse(int statementNumber, int rating) {
            SelfEvaluationDao.saveRating(BlobHtmlActivity.this, blobData.chapter, statementNumber, rating);

            // After a rating is saved, the publication is marked active and a sync is started.
            PublicationStore.updateLocalLastActive(publicationCode);
            SyncHelper.startPublicationSync(publication, false);
        }

        @Override
        public void recordAssessment(int score, int availableScore) {
            // Only a quiz that is scoreable or submittable records a score
            Chapter.Quiz quiz = blobData.quiz;
            // Returns without recording unless a quiz is attached and it is an assessment or
            // tracked.
            if (quiz == null || (!quiz.isAssessment && !blobData.quiz.isTracked)) {
                return;
            }
            String taskId = blobData.quiz.id;

            // An availableScore below 1 or a negative score throws. A score above the maximum is
            // clamped, so 12 of 10 is recorded as 10 of 10.
            if (availableScore < 1)
                throw new IllegalArgumentException("Invalid marksAvailable for quiz: " + availableScore);
            else if (score < 0)
                throw new IllegalArgumentException("Invalid marksScored for quiz: " + score);
            else if (score > availableScore) score = availableScore;

            PublicationManifest manifest = getManifest();
            // The score is written to the performance store before the sync tasks run, so the
            // syncs can include it.
            PerformanceStore.getDbHelper().runTransaction(new PerformanceInsertTransaction(manifest.publicationCode,
                    taskId, score, availableScore));
            new PublicationSyncTask(manifest).execute();
            PublicationStore.updateLocalLastActive(publicationCode);

            SyncHelper.startPublicationSync(BlobHtmlActivity.this.publication, false);
        }

        @Override
        public void pauseLongAudio(final String id) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Pausing also clears the manager's current player, so a later stopPlayer does
                    // not act on this track.
                    AudioPlayer player = (AudioPlayer) audioManager.players.get(id);
                    if (player != null) {
                        player.pause();
                        if (player == audioManager.player)
                            audioManager.player = null;
                    }
                }
            });
        }

        @Override
        public void continueLongAudio(final String id) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AudioRecorder manager = audioManager;
                    manager.resetPlayback(null);
                    manager.stopPlayer();

                    AudioPlayer player = (AudioPlayer) manager.players.get(id);
                    if (player == null) return;

                    // Any recording is stopped and saved before this player takes over.
                    if (player != manager.player)
                        manager.stopRecording();
                    manager.player = player;
                    // Clearing completed lets playLongAudioFrom seek this track again after it has
                    // ended.
                    player.completed = false;
                    player.requestFocusAndPlay();
                }
            });
        }

        @Override
        public void playLongAudioFrom(final String id, final double timeInSeconds) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AudioRecorder manager = audioManager;
                    manager.resetPlayback(null);
                    manager.stopPlayer();

                    AudioPlayer player = (AudioPlayer) manager.players.get(id);
                    if (player == null) return;
                    manager.player = player;

                    // Seconds become milliseconds by truncation, so 2.5 s gives 2500 ms. An ended
                    // track only seeks to a point before its duration; otherwise nothing happens.
                    // The player is paused and flagged with resumeAfterSeek before seeking.
                    int ms = (int) (timeInSeconds * 1000);
                    if (!player.completed || ms < player.mediaPlayer.getDuration()) {
                        player.resumeAfterSeek = true;
                        player.pause();
                        player.completed = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ms == 0)
                            ms = 1; // On API 24+ seek to 1 ms instead of 0
                        player.mediaPlayer.seekTo(ms);
                    }
                }
            });
        }

        @Override
        public void prepareLongAudio(final String audioId, final AudioRecorder.PlaybackCallback listener) {
            // Wraps the page's callback, so that each successfully prepared token is recorded for
            // release in onStop before the page hears the result.
            final AudioRecorder.PlaybackCallback completion = new AudioRecorder.PlaybackCallback() {
                @Override
                public void onResult(boolean success, double duration, String token) {
                    if (success)
                        longAudioTokens.add(token);
                    listener.onResult(success, duration, token);
                }
            };

            // Look up the saved position of the track
            String savedTimeRaw;
            if (hasAudioDatabase()) {
                String audioPath = getAudioPath(audioId);
                savedTimeRaw = null;
                if (audioPath != null) {
                    // Looks up the stored text row for this publication code and audio path. An
                    // empty stored value counts as no saved position.
                    String where = TableColumns.storedTextColumn(2) + " = ?  AND "
                            + TableColumns.storedTextColumn(3) + " = ?;";
                    String query = StoredTextDao.selectQuery() + " WHERE " + where + ";";
                    String[] args = {publication.publicationCode, audioPath};
                    Cursor cursor = StoredTextDao.getWriter().rawQuery(query, args);
                    if (cursor.moveToNext()) {
                        String stored = cursor.getString(3);
                        if (!"".equals(stored))
                            savedTimeRaw = stored;
                    }
                    cursor.close();
                }
            } else
                savedTimeRaw = bridge.getData("blob", "_audio_" + audioId);

            // A missing or unparsable position starts the track at 0.0 seconds. "73.5" resumes at
            // 73.5 seconds.
            double defaultTime = 0.0;
            if (savedTimeRaw != null) {
                try {
                    defaultTime = Double.parseDouble(savedTimeRaw);
                } catch (NumberFormatException e) {
                    // An invalid saved position starts the track from the beginning
                }
            }
            final double startPosition = defaultTime;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AudioRecorder manager = audioManager;
                    BookStorage bookStorage = BlobHtmlActivity.this.bookStorage;
                    try {
                        AssetFileDescriptor asset = bookStorage.openAssetDescriptor("assets/" + audioId + ".mp3");
                        // A fresh random token names this player in the manager's map. Later
                        // long-audio calls from the page pass this token.
                        String token = UUID.randomUUID().toString();
                        AudioPlayer player = new AudioPlayer(manager.context, audioId, asset, completion, token, startPosition);
                        manager.players.put(token, player);
                    } catch (IOException e) {
                        // A track that fails to open is reported as a failure with duration -1.0
                        // and a null token, so nothing is added to longAudioTokens.
                        if (completion != null)
                            completion.onResult(false, -1.0, null);
                    }
                }
            });
        }

        @Override
        public AudioPlayer.PlaybackStatus queryLongAudioState(String id) {
            return audioManager.getPlaybackStatus(id);
        }

        @Override
        public void releaseLongAudio(final String audioId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    releaseAudio(audioId);
                }
            });
        }

        @Override
        public void showButton(final String action) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // The action string is matched against the view tags in the button bar. An
                    // unknown action is ignored.
                    View button = buttonBar.findViewWithTag(action);
                    if (button != null)
                        button.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void hideButton(final String action) {
            runOnUiThread(new Runnable() {
                public void run() {
                    View button = buttonBar.findViewWithTag(action);
                    if (button != null)
                        button.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void markTaskAsDone() {
            BlobHtmlActivity.this.recordTaskCompletion();
        }

        public BridgeState bridgeState;
    }

    public final class BridgeState implements PolarBridge.ActivityHandle {
        public final BlobHtmlActivity activity = BlobHtmlActivity.this;

        public BlobHtmlActivity getActivity() {
            return activity;
        }
    }

    /**
     * Builds the key as "blb:<blob id>:_audio_<media id>". For blob "b1" and media "intro" that
     * gives "blb:b1:_audio_intro". Returns null when the publication has no key map or no entry
     * for that key.
     */
    public final String getAudioPath(String blobMediaId) {
        Map<String, String> polarKeys = publication.historicPolarKeys;
        if (polarKeys == null) return null;

        return polarKeys.get(String.format("blb:%s:_audio_%s", blobData.id, blobMediaId));
    }

    /**
     * When this is false, long audio positions are kept in the bridge's blob data instead.
     */
    public final boolean hasAudioDatabase() {
        // With stored texts, audio positions are kept in the database
        return publication.storedTexts != null;
    }
}
