/*
 * Coordinates app audio. It holds one AudioFocusPlayer for descriptor playback, one
 * AudioFileHelper for recording, an optional current AudioPlayer and a map of players by id.
 * callback and stopCallback each hold at most one pending listener. To notify them, they are cast
 * to BlobHtmlActivity.AudioCallbacks and called with onInterrupted or onRecordingFinished, then
 * cleared, so each is told at most once. Playback stops when the audio output becomes noisy, and
 * starting a recording first stops all playback.
 */
package app.audio;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaRecorder;

import app.reader.BookStorage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

public final class AudioRecorder {
   /**
    * Holds only the application context, which the constructor takes from the context passed in.
    */
   @SuppressLint({"StaticFieldLeak"})
   public static AudioRecorder instance;
   public AudioPlayer player;
   public LoadCallback callback = null;
   public StopCallback stopCallback = null;
   /**
    * Maps a player id to its AudioPlayer, as getPlaybackStatus reads it.
    */
   public HashMap players = new HashMap();
   public Context context;
   public AudioFocusPlayer playbackController;
   public AudioFileHelper recorder;

   public AudioRecorder(Context context) {
      this.context = context.getApplicationContext();
      this.context.registerReceiver(new BroadcastReceiver() {
         @Override
         public final void onReceive(Context receiverContext, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
               // Passing null keeps no callback, so any pending load is told it was interrupted.
               AudioRecorder.this.stop((LoadCallback) null);
            }

         }
      }, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
      // Both parts get the original context and each takes the application context from it.
      this.playbackController = new AudioFocusPlayer(context, this);
      this.recorder = new AudioFileHelper(context, this);
   }

   public final void load(AssetFileDescriptor descriptor, LoadCallback loadCallback) {
      // Set before preparing so completion can find it. If loading fails, the callback is told it
      // was interrupted and cleared.
      this.callback = loadCallback;

      try {
         AudioFocusPlayer focusPlayer = this.playbackController;
         String.format("Loading '%s'", descriptor.toString());
         // Any exception from setting the source or preparing lands in the catch below. This
         // includes an IllegalStateException thrown when the player is not in its idle state.
         focusPlayer.mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
         focusPlayer.mediaPlayer.prepare();
      } catch (Exception e) {
         String.valueOf(e);
         if (loadCallback != null) {
            ((BlobHtmlActivity.AudioCallbacks) loadCallback).onInterrupted();
         }

         this.callback = null;
      }
   }

   public final void resetPlayback(LoadCallback keptCallback) {
      // keptCallback spares one callback from the interrupt notice. For example, stop(cb) while
      // callback is cb clears it without calling onInterrupted.
      if (this.callback != null && this.callback != keptCallback) {
         ((BlobHtmlActivity.AudioCallbacks) this.callback).onInterrupted();
      }

      this.callback = null;
      AudioFocusPlayer focusPlayer = this.playbackController;
      // Reset returns the shared player to its idle state, ready for the next load, and focus is
      // given up.
      focusPlayer.mediaPlayer.reset();
      focusPlayer.playWhenReady = false;
      focusPlayer.audioManager.abandonAudioFocus(focusPlayer);
   }

   public final void stop(LoadCallback keptCallback) {
      this.resetPlayback(keptCallback);
      // The shared player is reset first, then the current AudioPlayer is paused.
      this.stopPlayer();
   }

   public final void stopPlayer() {
      AudioPlayer current = this.player;
      // The player is paused and the field cleared. The players map is not changed here.
      if (current != null) {
         current.pause();
         this.player = null;
      }

   }

   public final void startRecording(BookStorage storage, String name, StopCallback recordingCallback) {
      this.stop((LoadCallback) null);
      // A different earlier recording callback is told it finished. The same callback passed again
      // is not told.
      if (this.stopCallback != null) {
         if (this.stopCallback != recordingCallback) {
            ((BlobHtmlActivity.AudioCallbacks) this.stopCallback).onRecordingFinished();
         }

         this.stopCallback = null;
      }

      // stopCallback is already null here, so releasing any running recording notifies nobody and
      // deletes its temporary file.
      this.recorder.discardRecording();
      AudioFileHelper helper = this.recorder;
      File directory = storage.getRecordingsDir();
      if (helper.isRecording()) {
         helper.discardRecording();
      }

      // The callback is set after the releases above, so they never notify the new one; every
      // failure below notifies it and clears it, as no recording runs.
      this.stopCallback = recordingCallback;

      setup:
      {
         // mkdirs runs only when the path is not already a directory.
         if (directory.isDirectory() || directory.mkdirs()) {
            helper.recorder = new MediaRecorder();
            // Files are named from the given name. For example, "note1" records to note1.new and
            // is renamed to note1.m4a on save.
            String extension = ".new";
            helper.tempFile = AudioFileHelper.buildFile(directory, name, extension);
            extension = ".m4a";
            helper.finalFile = AudioFileHelper.buildFile(directory, name, extension);

            // every failure ends by discarding the half-configured recorder
            failed:
            {
               // MediaRecorder needs this order: source, then output format, then encoder
               // settings, then output file, all before prepare.
               try {
                  helper.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                  helper.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                  // 300000 ms is five minutes. Reaching it fires onInfo, which stops and saves the
                  // recording.
                  helper.recorder.setMaxDuration(300000);
                  helper.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                  // Records mono AAC at a 16 kHz sampling rate and 16 kbit/s.
                  helper.recorder.setAudioSamplingRate(16000);
                  helper.recorder.setAudioEncodingBitRate(16000);
                  helper.recorder.setAudioChannels(1);
                  helper.recorder.setOutputFile(helper.tempFile.toString());
                  helper.recorder.setOnErrorListener(helper);
                  helper.recorder.setOnInfoListener(helper);
               } catch (RuntimeException e) {
                  helper.showToast("Unable to configure audio recorder: " + e);
                  break failed;
               }

               try {
                  helper.recorder.prepare();
               } catch (IOException e) {
                  helper.showToast("Unable to prepare recording: " + e);
                  break failed;
               }

               RuntimeException startError;
               String message;
               try {
                  helper.recorder.start();
                  // On success, the code jumps past the discard, leaving the recorder non-null so
                  // isRecording reports true.
                  break setup;
               } catch (IllegalStateException e) {
                  startError = e;
                  message = "Unable to start recording (microphone is in use?)";
               } catch (RuntimeException e) {
                  startError = e;
                  message = "Unable to start recording";
               }

               helper.showToast(message);
               startError.toString();
            }

            // Also deletes the temporary file if configuring or preparing created it.
            helper.discardRecording();
         } else {
            helper.showToast("Unable to create directory for recordings");
            // No recorder exists on this path, so releaseRecorder cannot be used and the callback
            // is notified directly.
            AudioRecorder owner = helper.controller;
            if (owner.stopCallback != null) {
               ((BlobHtmlActivity.AudioCallbacks) owner.stopCallback).onRecordingFinished();
               owner.stopCallback = null;
            }
         }
      }
   }

   public final void stopRecording() {
      // Does nothing when no recording is running.
      this.recorder.stopAndSave();
   }

   public final AudioPlayer.PlaybackStatus getPlaybackStatus(String id) {
      AudioPlayer audioPlayer = (AudioPlayer) this.players.get(id);
      if (audioPlayer == null) {
         return new AudioPlayer.PlaybackStatus((String) null, "invalid", 0.0D);
      } else {
         double position = (double) audioPlayer.mediaPlayer.getCurrentPosition();
         position /= 1000.0D;
         // Reports "playing" while the player plays or waits to resume after focus or a seek.
         // Otherwise it reports "finished" if completed, else "paused". For example, a completed
         // clip at 12500 ms gives "finished" at 12.5.
         return !audioPlayer.mediaPlayer.isPlaying() && !audioPlayer.resumeOnFocus && !audioPlayer.resumeAfterSeek ? (audioPlayer.completed ? new AudioPlayer.PlaybackStatus(audioPlayer.playerId, "finished", position) : new AudioPlayer.PlaybackStatus(audioPlayer.playerId, "paused", position)) : new AudioPlayer.PlaybackStatus(audioPlayer.playerId, "playing", position);
      }
   }

   /**
    * A marker type. Every notification casts it to BlobHtmlActivity.AudioCallbacks.
    */
   public interface LoadCallback {
   }

   public interface StopCallback {
   }

   public interface PlaybackCallback {
      /**
       * durationSeconds is the clip length in milliseconds divided by 1000.
       */
      void onResult(boolean success, double durationSeconds, String label);
   }
}
