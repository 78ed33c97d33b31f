/*
 * Plays one video from book storage in a MediaPlayer drawn on a surface view, under a
 * MediaController with an added close button. Playback starts only when the player is prepared,
 * the player has the surface, and the activity is resumed. onPrepared, surfaceCreated and onResume
 * each call startIfReady, so whichever arrives last starts playback. onStop releases the player
 * and onRestart builds a new one, carrying paused and savedPosition across. A background handler
 * polls progress and calls recordTaskCompletion near the end.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.io.IOException;

import app.blob.BaseReaderActivity;
import uk.co.dalnotra.reader.ui.AspectRatioSurfaceView;
import uk.nimbl.hackneyvs.R;
import app.reader.AppSupport;

public class BlobVideoActivity extends BaseReaderActivity implements MediaController.MediaPlayerControl, AudioManager.OnAudioFocusChangeListener
{
	/**
	 * Polls every 250 ms while playing and calls recordTaskCompletion once the position is inside
	 * the end margin. After it stops reposting, only start, a focus regain or startIfReady posts
	 * it again.
	 */
	public final Runnable progressTask = new Runnable()
	{
		@Override
		public final void run()
		{
			if (prepared && isPlaying()) {
				int pos = getCurrentPosition();
				int duration = getDuration();
				// The margin is 0 for videos of 2000 ms or less; otherwise it is duration/20
				// clamped to 2000..5000 ms. For 10000 ms, 500 is raised to 2000, so the end counts
				// from 8000. For 60000 ms the margin is 3000, so it counts from 57000. For 200000
				// ms, 10000 is capped at 5000. A zero duration or zero position never counts.
				boolean nearEnd = duration != 0 && pos != 0 && pos >= duration - (duration <= 2000 ? 0 : Math.min(Math.max(duration / 20, 2000), 5000));
				if (nearEnd) {
					recordTaskCompletion();
				} else {
					// Aligns the next check to the next multiple of 250 ms of position: at 1100 ms
					// the delay is 150.
					handler.postDelayed(this, 250 - (pos % 250));
				}
			}
		}
	};

	public MediaController controller;
	/**
	 * User pause flag: startIfReady still seeks when it is true but does not start playback.
	 */
	public boolean paused = false;
	public AspectRatioSurfaceView videoView;
	public MediaPlayer mediaPlayer;
	public BroadcastReceiver noisyReceiver;
	public AudioManager audioManager;
	public Handler handler;
	/**
	 * Position to resume from; it is written only in onPause and passed to seekTo by startIfReady.
	 */
	public int savedPosition = 0;
	public boolean prepared = false;
	public boolean displayReady = false;
	/**
	 * Tracks the surface itself, apart from any player, so prepareMediaPlayer can attach a surface
	 * that already exists; displayReady means the current player has it.
	 */
	public boolean surfaceReady = false;
	public boolean resumed = false;
	/**
	 * Set by a transient focus loss so that a later focus gain restarts playback; pause() clears
	 * it.
	 */
	public boolean resumeAfterFocus = false;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// restore pause state and position after the activity is recreated
		if (savedInstanceState != null) {
			paused = savedInstanceState.getBoolean("is_paused");
			savedPosition = savedInstanceState.getInt("saved_position", savedPosition);
		}

		final ViewGroup contentView = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content));

		// Progress polling runs on its own background looper, so progressTask never runs on the UI
		// thread; onDestroy quits it.
		final HandlerThread backgroundThread = new HandlerThread("VideoProgressCheck", Process.THREAD_PRIORITY_BACKGROUND);
		backgroundThread.start();
		handler = new Handler(backgroundThread.getLooper());

		// Runs before videoView is looked up, which works because surfaceReady is still false, so
		// the player does not touch the view yet.
		prepareMediaPlayer();
		videoView = findViewById(R.id.blob_video_media);

		controller = new MediaController(this) {
			@Override
			public final void setAnchorView(View view)
			{
				super.setAnchorView(view);
				final FrameLayout customView = (FrameLayout) LayoutInflater.from(BlobVideoActivity.this).inflate(R.layout.blob_chrome_video_close_button_view, contentView, false);
				View closeButton = customView.findViewById(R.id.blob_btn_close);
				closeButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						controller.hide();
						setResult(2);
						finish();
					}
				});
				this.addView(customView);
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			controller.addOnUnhandledKeyEventListener(new View.OnUnhandledKeyEventListener()
			{
				@Override
				public boolean onUnhandledKeyEvent(View v, KeyEvent event)
				{
					// Acts on key release only. While the controller is showing, a back press just
					// hides it; the next one goes to onBackPressed.
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
						if (controller.isShowing()) {
							controller.hide();
						} else {
							// generic back button handler
							onBackPressed();
						}
						return true;
					}
					return false;
				}
			});
		}

		// Stays disabled until onPrepared enables it.
		controller.setEnabled(false);
		controller.setMediaPlayer(this);
		controller.setAnchorView(contentView);

		videoView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public final boolean onTouch(View v, MotionEvent motionEvent)
			{
				controller.show();
				return false;
			}
		});

		try {
			videoView.getHolder().addCallback(new SurfaceCallback());
		} catch (NullPointerException e) {
			// ignored
		}

		noisyReceiver = new BroadcastReceiver()
		{
			@Override
			public final void onReceive(Context context, Intent intent)
			{
				// Noisy audio, such as headphones being unplugged, pauses through pause(), which
				// also sets paused.
				if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
					pause();
				}
			}
		};
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	}

	/**
	 * Builds a fresh player for the current chapter media. Called on creation, again on restart,
	 * because onStop releases the player, and when the media server dies.
	 */
	public final void prepareMediaPlayer()
	{
		// onStop and the error listener release the old player before this replaces it.
		mediaPlayer = new MediaPlayer();
		prepared = false;

		// If the surface already exists, surfaceCreated will not fire again, so the new player is
		// attached here.
		if (surfaceReady) {
			mediaPlayer.setDisplay(videoView.getHolder());
			displayReady = true;
		} else {
			displayReady = false;
		}

		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public final void onPrepared(MediaPlayer mp)
			{
				prepared = true;
				controller.setMediaPlayer(BlobVideoActivity.this);
				controller.setEnabled(true);
				startIfReady();
			}
		});

		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public final boolean onError(MediaPlayer mp, int what, int extra)
			{
				prepared = false;
				// media server died: release and replace the player
				if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
					releasePlayer();
					// Once prepared, the new player resumes from savedPosition, which last changed
					// in onPause.
					prepareMediaPlayer();
				}
				return true;
			}
		});

		mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
		{
			@Override
			public final void onVideoSizeChanged(MediaPlayer mp, int width, int height)
			{
				videoView.videoHeight = height;
				videoView.videoWidth = width;
				videoView.requestLayout();
			}
		});

		try (AssetFileDescriptor assetDescriptor = bookStorage.openAssetDescriptor(blobData.resolvePath(blobData.video.path))) {
			mediaPlayer.setDataSource(assetDescriptor.getFileDescriptor(), assetDescriptor.getStartOffset(), assetDescriptor.getLength());
		} catch (IOException e) {
			// If the file cannot be opened, prepareAsync is never reached, so prepared stays false
			// and the controller stays disabled.
			return;
		}

		mediaPlayer.prepareAsync();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public final void onCompletion(MediaPlayer mp)
			{
				AppSupport.setKeepScreenOn(BlobVideoActivity.this, false);
				audioManager.abandonAudioFocus(BlobVideoActivity.this);
				paused = true;
				controller.show(Integer.MAX_VALUE);
				recordTaskCompletion();
			}
		});
	}

	/**
	 * Clears prepared and displayReady before dropping the player, so prepared-guarded methods
	 * skip it. getCurrentPosition and isPlaying check for null instead.
	 */
	public final void releasePlayer()
	{
		controller.setEnabled(false);
		prepared = false;
		displayReady = false;
		mediaPlayer.reset();
		mediaPlayer.release();
		mediaPlayer = null;
	}

	@Override
	public final void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("is_paused", paused);
		outState.putInt("saved_position", savedPosition);
	}

	@Override
	public final void onStart()
	{
		super.onStart();
		registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		resumed = true;
		startIfReady();
	}

	@Override
	public final void onRestart()
	{
		super.onRestart();
		// onStop released the player, so a restart builds a new one; on first launch, onCreate
		// does this instead.
		prepareMediaPlayer();
	}

	public final void startIfReady()
	{
		if (displayReady && resumed && prepared) {
			if (!paused) {
				// Playback begins only after the seek to the saved position completes, which
				// avoids a brief play from the start. The listener removes itself whether or not
				// focus is granted, so a later seek does not start playback.
				mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
				{
					@Override
					public final void onSeekComplete(MediaPlayer mp)
					{
						if (audioManager.requestAudioFocus(BlobVideoActivity.this,
							AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
							mp.setVolume(1, 1);
							mp.start();
							AppSupport.setKeepScreenOn(BlobVideoActivity.this, true);
							handler.post(progressTask);
						}
						mp.setOnSeekCompleteListener(null);
					}
				});
			}
			// Seeks even when paused, so a paused video is still placed at savedPosition.
			mediaPlayer.seekTo(savedPosition);
		}
	}

	@Override
	public final void onPause()
	{
		super.onPause();
		resumed = false;
		if (prepared) {
			audioManager.abandonAudioFocus(this);
			mediaPlayer.pause();
			AppSupport.setKeepScreenOn(this, false);
			handler.removeCallbacks(progressTask);
			// paused is not set here, so after onResume playback restarts unless the user had
			// paused it.
			savedPosition = mediaPlayer.getCurrentPosition();
		}
	}

	@Override
	public final void onStop()
	{
		super.onStop();
		unregisterReceiver(noisyReceiver);
		releasePlayer();
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		handler.getLooper().quit();
	}

	@Override
	public final void start()
	{
		if (prepared) {
			// Called by the controller's play button. Playback starts, and paused clears, only if
			// audio focus is granted.
			if (audioManager.requestAudioFocus(this, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				mediaPlayer.setVolume(1, 1);
				mediaPlayer.start();
				AppSupport.setKeepScreenOn(this, true);
				handler.post(progressTask);
				paused = false;
			}
		}
	}

	@Override
	public final void pause()
	{
		// Cleared even when not prepared, so an explicit pause always cancels a pending resume
		// after a transient focus loss.
		this.resumeAfterFocus = false;
		if (prepared) {
			audioManager.abandonAudioFocus(this);
			mediaPlayer.pause();
			AppSupport.setKeepScreenOn(this, false);
			handler.removeCallbacks(progressTask);
			paused = true;
		}
	}

	@Override
	public final int getDuration()
	{
		if (prepared) {
			return mediaPlayer.getDuration();
		} else return 0;
	}

	@Override
	public final int getCurrentPosition()
	{
		return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public final void seekTo(int pos)
	{
		if (prepared) {
			mediaPlayer.seekTo(pos);
		}
	}

	@Override
	public final boolean isPlaying()
	{
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	@Override
	public final int getBufferPercentage()
	{
		return 0;
	}

	@Override
	public final boolean canPause()
	{
		return true;
	}

	@Override
	public final boolean canSeekBackward()
	{
		return true;
	}

	@Override
	public final boolean canSeekForward()
	{
		return true;
	}

	@Override
	public final int getAudioSessionId()
	{
		return 0;
	}

	public final boolean canHandleBack()
	{
		return true;
	}

	@Override
	public final void onAudioFocusChange(int focusChange)
	{
		switch (focusChange)
		{
			case AudioManager.AUDIOFOCUS_GAIN:
				// Restores full volume after ducking; playback resumes only if a transient loss
				// paused it.
				mediaPlayer.setVolume(1.0f, 1.0f);
				if (resumeAfterFocus) {
					resumeAfterFocus = false;
					mediaPlayer.start();
					handler.post(progressTask);
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				// A permanent loss goes through pause(), which sets paused and abandons focus, so
				// playback will not resume on its own.
				pause();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				mediaPlayer.setVolume(0.2f, 0.2f);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// Pauses the player directly, leaving paused false and focus held, so the
				// following gain can resume playback.
				mediaPlayer.pause();
				handler.removeCallbacks(progressTask);
				resumeAfterFocus = true;
				break;
		}
	}

	/**
	 * Ties the surface lifecycle to the player: creation attaches the surface and tries to start,
	 * and destruction pauses and detaches it.
	 */
	public final class SurfaceCallback implements SurfaceHolder.Callback
	{
		@Override
		public final void surfaceCreated(SurfaceHolder surfaceHolder)
		{
			if (mediaPlayer != null) {
				mediaPlayer.setDisplay(surfaceHolder);
				displayReady = true;
			}
			surfaceReady = true;
			startIfReady();
		}

		@Override
		public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
		{
		}

		@Override
		public final void surfaceDestroyed(SurfaceHolder surfaceHolder)
		{
			if (mediaPlayer != null) {
				if (prepared) {
					audioManager.abandonAudioFocus(BlobVideoActivity.this);
					mediaPlayer.pause();
					AppSupport.setKeepScreenOn(BlobVideoActivity.this, false);
					handler.removeCallbacks(progressTask);
				}
				mediaPlayer.setDisplay(null);
				displayReady = false;
			}
			surfaceReady = false;
		}
	}
}
