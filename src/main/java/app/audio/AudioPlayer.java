/*
 * Plays one asset clip per instance through its own MediaPlayer, which is given a source and
 * prepared in the constructor. After preparing, it may seek to a start offset, and then the
 * PlaybackCallback receives success, the duration in seconds and the label. Its flags
 * (resumeOnFocus, resumeAfterSeek, completed, seekPending) are what
 * AudioRecorder.getPlaybackStatus reads to report playing, paused or finished. Audio focus is
 * asked for before each start and given up on pause or completion. A transient loss pauses and
 * remembers to resume, and ducking drops the volume to 20%.
 */
package app.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public final class AudioPlayer implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener,
      MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener {
   public boolean resumeOnFocus;
   public boolean resumeAfterSeek;
   public boolean completed;
   public boolean seekPending;
   public AudioManager audioManager;
   public int startOffsetMs;
   public AudioRecorder.PlaybackCallback listener;
   public String label;
   public final MediaPlayer mediaPlayer;
   public final String playerId;

   public AudioPlayer(Context context, String playerId, AssetFileDescriptor descriptor, AudioRecorder.PlaybackCallback listener, String label, double startSeconds) throws IOException {
      this.mediaPlayer = new MediaPlayer();
      this.completed = false;
      this.seekPending = false;
      this.resumeOnFocus = false;
      this.resumeAfterSeek = false;
      this.playerId = playerId;
      this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
      this.listener = listener;
      this.label = label;
      // Converts seconds to whole milliseconds, cutting off any fraction: 1.25 gives 1250, and
      // 2.5009 gives 2500.
      this.startOffsetMs = (int) (startSeconds * 1000.0D);
      this.mediaPlayer.setOnPreparedListener(this);
      this.mediaPlayer.setOnCompletionListener(this);
      this.mediaPlayer.setOnSeekCompleteListener(this);
      String.format("Loading '%s'", descriptor.toString());
      this.mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
      // Prepare runs synchronously. An IOException from setDataSource or prepare escapes the
      // constructor, so no player is built.
      this.mediaPlayer.prepare();
   }

   public final void pause() {
      // An explicit pause clears resumeOnFocus, so a later focus gain does not restart the clip.
      this.resumeOnFocus = false;
      this.audioManager.abandonAudioFocus(this);
      if (this.mediaPlayer.isPlaying()) {
         this.mediaPlayer.pause();
      }

   }

   public final void requestFocusAndPlay() {
      // If focus is refused, the clip stays stopped and nothing is retried.
      if (this.audioManager.requestAudioFocus(this, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
         this.mediaPlayer.setVolume(1.0F, 1.0F);
         this.mediaPlayer.start();
      }

   }

   @Override
   public final void onAudioFocusChange(int focusChange) {
      if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
         if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Only a transient loss sets resumeOnFocus, so only this case restarts on gain.
            this.mediaPlayer.pause();
            this.resumeOnFocus = true;
         } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // Permanent loss also gives up focus, so no gain callback follows to resume playback.
            this.mediaPlayer.pause();
            this.audioManager.abandonAudioFocus(this);
         } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Full volume is restored on every gain, including the end of ducking, even when
            // nothing resumes.
            this.mediaPlayer.setVolume(1.0F, 1.0F);
            if (this.resumeOnFocus) {
               this.resumeOnFocus = false;
               this.mediaPlayer.start();
            }
         }
      } else {
         this.mediaPlayer.setVolume(0.2F, 0.2F);
      }

   }

   @Override
   public final void onCompletion(MediaPlayer player) {
      this.audioManager.abandonAudioFocus(this);
      // Nothing in this class sets completed back to false, so a finished clip keeps reporting
      // "finished" while it is not playing.
      this.completed = true;
   }

   @Override
   public final void onPrepared(MediaPlayer player) {
      // The seek happens only when the offset lies inside the clip. For example, an offset of 5000
      // with a 3000 ms clip, or an offset of 0, skips the seek and reports at once.
      if (this.startOffsetMs > 0 && this.startOffsetMs < this.mediaPlayer.getDuration()) {
         this.seekPending = true;
         this.mediaPlayer.seekTo(this.startOffsetMs);
      } else {
         AudioRecorder.PlaybackCallback callback = this.listener;
         double duration = (double) this.mediaPlayer.getDuration();
         // The duration is in milliseconds, so 183500 is reported as 183.5 seconds.
         callback.onResult(true, duration / 1000.0D, this.label);
      }

   }

   @Override
   public final void onSeekComplete(MediaPlayer player) {
      // seekPending marks the initial start-offset seek, which reports the load result. Any other
      // completed seek starts playback instead.
      if (this.seekPending) {
         this.seekPending = false;
         AudioRecorder.PlaybackCallback callback = this.listener;
         double duration = (double) this.mediaPlayer.getDuration();
         callback.onResult(true, duration / 1000.0D, this.label);
      } else {
         this.requestFocusAndPlay();
         this.resumeAfterSeek = false;
      }

   }

   /**
    * A snapshot built by getPlaybackStatus. id is null for an unknown player, status is one of
    * invalid, paused, finished or playing, and position is in seconds.
    */
   public static final class PlaybackStatus {
      public final String id;
      public final String status;
      public final double position;

      public PlaybackStatus(String id, String status, double position) {
         this.id = id;
         this.status = status;
         this.position = position;
      }
   }
}
