/*
 * Plays audio from one shared MediaPlayer, which AudioRecorder.load gives a source and prepares.
 * On prepare it asks for audio focus, and playback starts only if focus is granted. playWhenReady
 * records whether playback is wanted, and startPlayback checks it, so regaining focus restarts
 * only wanted playback. On completion it sends "audio-finished" to the controller's pending load
 * callback and clears it. A permanent loss of focus hands the reset to the controller.
 */
package app.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

public final class AudioFocusPlayer implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener,
      MediaPlayer.OnCompletionListener {
   public AudioRecorder controller;
   public AudioManager audioManager;
   public final MediaPlayer mediaPlayer;
   public boolean playWhenReady;

   public AudioFocusPlayer(Context context, AudioRecorder controller) {
      this.mediaPlayer = new MediaPlayer();
      this.playWhenReady = false;
      this.controller = controller;
      this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
      this.mediaPlayer.setOnPreparedListener(this);
      this.mediaPlayer.setOnCompletionListener(this);
   }

   @Override
   public final void onAudioFocusChange(int focusChange) {
      // Transient loss (-2) pauses but keeps playWhenReady, so gaining focus resumes; a clip that
      // has completed keeps it false and stays finished. Ducking (-3) drops to 20% volume.
      // Permanent loss (-1) resets the whole playback.
      if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
         try {
            if (this.mediaPlayer.isPlaying()) {
               this.mediaPlayer.pause();
            }
         } catch (IllegalStateException e) {
            String.format("Error %s.", e.getMessage());
            // After a failed pause, the wanted flag is cleared so a later focus gain does not try
            // to start a player in a bad state.
            this.playWhenReady = false;
         }
      } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
         this.mediaPlayer.setVolume(0.2F, 0.2F);
      } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
         this.controller.resetPlayback((AudioRecorder.LoadCallback) null);
      } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
         this.startPlayback();
         return;
      }

   }

   /**
    * Restores full volume, because ducking may have lowered it. Does nothing when playback is not
    * wanted.
    */
   public final void startPlayback() {
      try {
         if (this.playWhenReady) {
            this.mediaPlayer.setVolume(1.0F, 1.0F);
            this.mediaPlayer.start();
         }

      } catch (IllegalStateException e) {
         String.format("Error %s.", e.getMessage());
         this.playWhenReady = false;
      }
   }

   @Override
   public final void onPrepared(MediaPlayer player) {
      // If focus is refused, playWhenReady stays false and nothing plays. No retry is made.
      if (this.audioManager.requestAudioFocus(this, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
         this.playWhenReady = true;
         this.startPlayback();
      } else {
         this.playWhenReady = false;
      }

   }

   @Override
   public final void onCompletion(MediaPlayer player) {
      // Null when no load is pending, for example after a reset, so the event is sent at most once
      // per load.
      if (this.controller.callback != null) {
         ((BlobHtmlActivity.AudioCallbacks) this.controller.callback).activity.webView.sendEvent("audio-finished");
         this.controller.callback = null;
      }

      this.playWhenReady = false;
   }
}
