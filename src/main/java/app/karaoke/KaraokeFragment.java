package app.karaoke;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;

import app.bridge.ReaderComponent;
import uk.co.dalnotra.reader.core.BearApplication;

public class KaraokeFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener {

    public interface KaraokeCallbacks {
        void onPlaybackCompleted();
        void onPlaybackStopped();
    }
	
    public MediaPlayer player;
    public AudioManager audioManager;
    public boolean playRequested = false;
    public boolean prepared = false;
    public boolean readyToPlay = false;
    public boolean completed = false;
    public boolean focusLost = false;
    public int position = 0;
    public int seekPosition = -1;
    public boolean resumeAfterFocus = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            playRequested = savedInstanceState.getBoolean("playRequested", playRequested);
            position = savedInstanceState.getInt("currentPosition", position);
            completed = savedInstanceState.getBoolean("hasCompleted", completed);
        }

        audioManager = (AudioManager) BearApplication.instance.getSystemService(Context.AUDIO_SERVICE);
        preparePlayer();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (player != null) {
			player.reset();
            player.release();
            player = null;
            prepared = false;
            readyToPlay = false;
        }
    }
	
    @Override
    public void onPause() {
        super.onPause();

        // Skipped only when retained and the host is changing configuration, so playback carries
        // on across a rotation.
        if (!getRetainInstance() || !getActivity().isChangingConfigurations()) {
			pausePlayback();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        startPlayback();
        // Delivers a completion or focus loss that was flagged while not resumed.
        notifyHost();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (player == null) {
            preparePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (!getRetainInstance() || !getActivity().isChangingConfigurations()) {
            player.reset();
            player.release();
            player = null;
            prepared = false;
            readyToPlay = false;
        }
    }

    /**
     * Create a MediaPlayer instance for audio playback and prepare it with the audio file.
     */
	public void preparePlayer() {
		// Each call makes a new instance; the listeners check mp == player, so callbacks from a
		// released instance are ignored.
		player = new MediaPlayer();
		prepared = false;
		readyToPlay = false;
		player.setOnSeekCompleteListener(new SeekListener());
        player.setOnPreparedListener(new PreparedListener());
        player.setOnCompletionListener(new CompletionListener());
        // If opening or preparing fails, readyToPlay stays false, so startPlayback never starts
        // this instance.
        try {
            ReaderComponent component = (ReaderComponent)getActivity();
			AssetFileDescriptor afd = component.getBookAssets().openAssetDescriptor(getArguments().getString("audioPath"));
			// The asset descriptor may cover a slice of a larger file, so its offset and length
			// are passed.
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
            player.prepare();
        } catch (IOException | IllegalStateException e) {}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		// Permanent loss: stop and tell the host; completed is cleared so only onPlaybackStopped
		// is sent.
		case AudioManager.AUDIOFOCUS_LOSS:
			pausePlayback();
			focusLost = true;
			completed = false;
			notifyHost();
			break;

		// Transient loss leaves playRequested set; the gain case restarts the player.
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			player.pause();
			resumeAfterFocus = true;
			break;

		// Ducked volume is restored to full when focus returns.
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			player.setVolume(0.2f, 0.2f);
			break;

		case AudioManager.AUDIOFOCUS_GAIN:
			player.setVolume(1.0f, 1.0f);
			if (resumeAfterFocus) {
				resumeAfterFocus = false;
				player.start();
			}
			break;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
        // Outside readyToPlay, the last remembered position is saved instead.
        if (readyToPlay) {
            position = player.getCurrentPosition();
        }
		outState.putBoolean("playRequested", playRequested);
		outState.putInt("currentPosition", position);
	}
	
    /**
     * Pause playback if it's currently in progress, remember the position and abandon audio focus.
     */
	public void pausePlayback() {
		// Cleared so a later prepare, seek or focus gain does not restart playback on its own.
		playRequested = false;
		resumeAfterFocus = false;
		audioManager.abandonAudioFocus(this);
		if (readyToPlay) {
			if (player.isPlaying()) {
				player.pause();
			}
			position = player.getCurrentPosition();
		}
	}
	
    /**
     * Remember the position and, once prepared, seek there; SeekListener marks the player ready again.
     */
	public void seekTo(int ms) {
		position = ms;
		if (prepared) {
			readyToPlay = false;
			player.seekTo(ms);
		}
	}

	public boolean isPlaying() {
		return player != null && readyToPlay && player.isPlaying();
	}

	public int getCurrentPosition() {
		return readyToPlay ? player.getCurrentPosition() : position;
	}

    /**
     * Start playback if it was requested and the player is ready. Requests audio focus first.
     */
	public void startPlayback() {
		// All three conditions must hold; the prepared and seek listeners call this again once the
		// player is ready.
		if (isResumed() && playRequested && readyToPlay) {
			if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				player.setVolume(1.0f, 1.0f);
				player.start();
			}
            else {
				// A refused focus request is handled like a permanent focus loss.
				pausePlayback();
				focusLost = true;
				completed = false;
				notifyHost();
			}
		}
	}
	
    /**
     * Notify hosts via KaraokeCallbacks interface of completion or focus change.
     */
	public void notifyHost() {
		// Flags are cleared only once delivered, so they stay pending while not resumed or the
		// host lacks KaraokeCallbacks.
		if ((completed || focusLost) && isResumed()) {
			FragmentActivity parent = getActivity();
			if (parent instanceof KaraokeCallbacks) {
				KaraokeCallbacks host = (KaraokeCallbacks)parent;
				if (completed) {
					host.onPlaybackCompleted();
					completed = false;
				}
				if (focusLost) {
					host.onPlaybackStopped();
					focusLost = false;
				}
			}
		}
	}

    /**
     * Mark the player ready once the seek has finished and start playback if requested.
     */
    public final class SeekListener implements MediaPlayer.OnSeekCompleteListener {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (mp == player) {
                readyToPlay = true;
                startPlayback();
            }

        }
    }


    /**
     * Seek to the remembered position if there is one, otherwise the player is ready to play right away.
     */
    public final class PreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp == player) {
                prepared = true;
                // Position 0 needs no seek; otherwise readyToPlay waits for SeekListener.
                if (position == 0) {
                    readyToPlay = true;
                    startPlayback();
                }
                else {
                    mp.seekTo(position);
                }
            }
        }
    }
	
    /**
     * Remember the position once the file has reached its end and notify the host.
     */
    public final class CompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            position = player.getCurrentPosition();
            playRequested = false;
            completed = true;
            focusLost = false;
            notifyHost();
        }
    }

}
