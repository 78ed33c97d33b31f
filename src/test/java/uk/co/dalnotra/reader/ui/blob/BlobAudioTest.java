/*
 * Robolectric tests of audio driven from a blob page through its polar bridge. Clips and
 * recordings play through one MediaPlayer, the one held by AudioRecorder's shared playback
 * controller; long audio is addressed by a token from prepareLongAudio and queried as JSON;
 * recordings wait for the microphone permission, which answerPermission grants or denies as the
 * system dialog would. Outcomes reach the page as event scripts, checked as the last script loaded
 * in the blob's web view.
 */
package uk.co.dalnotra.reader.ui.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import app.audio.AudioRecorder;

/** Sound in HTML blobs: short clips, long audio that goes on where it was left, and voice recordings. */
public class BlobAudioTest extends BlobTestBase {

    static MediaPlayer clipPlayer() {
        return AudioRecorder.instance.playbackController.mediaPlayer;
    }

    @Test
    public void clipPlaysToItsEndUnlessItIsMissingOrCancelled() throws Exception {
        openHtml("ch1-quiz");
        polar.playAudio("chime"); // the quiz's chime for full marks
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(clipPlayer()).getState());
        // Playing a clip requests audio focus with the playback controller as listener, so focus
        // changes are fed to it directly below.
        assertEquals(AudioRecorder.instance.playbackController, audio().getLastAudioFocusRequest().listener);
        // A transient loss pauses the clip; the gain that follows resumes it.
        AudioRecorder.instance.playbackController.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(clipPlayer()).getState());
        AudioRecorder.instance.playbackController.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // 600 ms outlasts chime's 0.575 s length, as prepareLongAudio reports it, so the clip ends
        // and the page gets audio-finished.
        play(600);
        assertEquals(event("audio-finished"), last(web(blob.webView).scripts));
        // A gain arriving after the clip has ended must not restart it: the player stays in
        // PLAYBACK_COMPLETED.
        AudioRecorder.instance.playbackController.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); // after ducking, say
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(clipPlayer()).getState());

        // A clip name with no sound behind it ends with audio-interrupted.
        polar.playAudio("missing");
        idle();
        assertEquals(event("audio-interrupted"), last(web(blob.webView).scripts));

        polar.playAudio("chime");
        idle();
        // Counts the scripts before cancelling, so the clip's remaining time can be shown to add
        // none.
        int events = web(blob.webView).scripts.size();
        polar.cancelAudio();
        idle();
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(clipPlayer()).getState());
        play(600);
        assertEquals(events, web(blob.webView).scripts.size()); // no event for a clip the page stopped itself
    }

    /** Prepares the page's long audio "chime" and returns its token. */
    String prepareLongAudio() throws Exception {
        // "p" is the request id; answer() picks the prepareLongAudioResponse carrying it.
        polar.nativePrepareLongAudio("chime", "p");
        JSONObject prepared = new JSONObject(answer("prepareLongAudioResponse", "p"));
        assertTrue(prepared.getBoolean("success"));
        assertEquals(0.575, prepared.getDouble("length"), 0.001);
        return prepared.getString("token");
    }

    void assertState(String token, String state, double position) throws Exception {
        JSONObject answer = new JSONObject(polar.nativeQueryLongAudioState(token));
        assertEquals(state, answer.getString("state"));
        // Positions are in seconds and may differ from the played time by up to 0.05 s.
        assertEquals(position, answer.getDouble("position"), 0.05);
    }

    /**
     * Closes the blob and takes its activity through pause, stop and destroy, so the next openHtml
     * starts a new one and only what was stored outlasts it.
     */
    void closeBlob() {
        polar.closeBlob();
        idle();
        controller.pause().stop().destroy();
    }

    @Test
    public void longAudioGoesOnWhereItWasLeftUntilItHasBeenHeardToTheEnd() throws Exception {
        openHtml("ch2-notes");
        String token = prepareLongAudio();
        polar.nativeContinueLongAudio(token);
        idle();
        play(300);
        assertState(token, "playing", 0.3);
        polar.pauseLongAudio(token);
        assertState(token, "paused", 0.3);
        closeBlob();

        openHtml("ch2-notes");
        token = prepareLongAudio();
        // The reopened blob finds the pause at 0.3 s kept.
        assertState(token, "paused", 0.3);
        polar.nativePlayLongAudioFrom(token, 0.5);
        idle();
        play(100);
        // From 0.5 s, 100 ms of play passes the 0.575 s end, so the state is finished and the
        // position is the length itself.
        assertState(token, "finished", 0.575);
        closeBlob();

        openHtml("ch2-notes");
        token = prepareLongAudio();
        // Heard to the end once, the audio starts over, paused at 0.
        assertState(token, "paused", 0);
        polar.nativeReleaseLongAudio(token);
        // A released token is no longer known, and its answer holds only the state.
        assertEquals("{\"state\":\"invalid\"}", polar.nativeQueryLongAudioState(token));
    }

    /** The system's permission dialog answers the blob's last request. */
    void answerPermission(int result) {
        // Builds the Intent the system dialog returns, with the requested names and one result,
        // and hands it to Activity's non-public dispatchRequestPermissionsResult so the blob's own
        // result handling runs; it suits requests for a single permission.
        ShadowActivity.PermissionsRequest request = shadowOf(blob).getLastRequestedPermission();
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        ReflectionHelpers.callInstanceMethod(Activity.class, blob, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
    }

    @Test
    public void recordingAsksForTheMicrophoneIsKeptInTheRecordingsFolderAndPlaysFromThere() throws Exception {
        openHtml("ch2-notes");
        assertTrue(polar.recordingIsImplemented());
        // A name that climbs out of the recordings folder is refused before any permission
        // request.
        polar.startRecording("../../outside");
        idle();
        assertNull(shadowOf(blob).getLastRequestedPermission());

        polar.startRecording("note");
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(blob).getLastRequestedPermission();
        assertEquals(201, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // Denied, the page still hears recording-finished and no MediaRecorder is made.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(event("recording-finished"), last(web(blob.webView).scripts));
        assertNull(AudioRecorder.instance.recorder.recorder);

        polar.startRecording("note");
        idle();
        // The grant is also given to the application, so later permission checks pass and the next
        // recording starts without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        ShadowMediaRecorder recorder = shadowOf(AudioRecorder.instance.recorder.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        File folder = reader.bookStorage.getRecordingsDir();
        // Recording goes to note.new in the recordings folder, at 16 kHz in mono.
        assertEquals(new File(folder, "note.new").getPath(), recorder.getOutputPath());
        assertEquals(16000, recorder.getAudioSamplingRate());
        assertEquals(1, recorder.getAudioChannels());
        File recording = new File(recorder.getOutputPath());
        Files.write(recording.toPath(), new byte[777]); // what the microphone gave
        media(recording, 1500);
        polar.stopRecording();
        idle();
        assertEquals(event("recording-finished"), last(web(blob.webView).scripts));
        // Stopping leaves note.m4a in place of note.new.
        assertFalse(recording.exists());
        assertTrue(new File(folder, "note.m4a").exists());
        polar.nativeRecordingIsAvailable("note", "a");
        assertEquals("true", answer("recordingIsAvailableResponse", "a"));

        polar.playRecording("note");
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(clipPlayer()).getState());
        // 1600 ms outlasts the 1500 given to media() for this file, so playback ends.
        play(1600);
        assertEquals(event("audio-finished"), last(web(blob.webView).scripts));

        // the permission is there now: recording starts at once, and this one is thrown away
        polar.startRecording("other");
        idle();
        recording = new File(shadowOf(AudioRecorder.instance.recorder.recorder).getOutputPath());
        Files.write(recording.toPath(), new byte[10]);
        // Cancelling deletes the file, and the name stays unavailable.
        polar.cancelRecording();
        idle();
        assertEquals(event("recording-finished"), last(web(blob.webView).scripts));
        assertFalse(recording.exists());
        polar.nativeRecordingIsAvailable("other", "b");
        assertEquals("false", answer("recordingIsAvailableResponse", "b"));

        // no folder for recordings can be made: the page hears at once that nothing is recording
        Files.move(folder.toPath(), folder.toPath().resolveSibling("kept"));
        // A plain file at the folder's path stops the folder being made.
        Files.write(folder.toPath(), new byte[0]);
        // Cleared so the next check can require recording-finished to be the only script.
        web(blob.webView).scripts.clear();
        polar.startRecording("third");
        idle();
        assertEquals(Collections.singletonList(event("recording-finished")), web(blob.webView).scripts);
    }
}
