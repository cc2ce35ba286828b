/*
 * Binds the player layout to PlayerManager in both directions. Button listeners send commands
 * through getMediaPlayerService(), and the overridden observer callbacks redraw through
 * updatePlayerUI, which rereads all state. The play/pause label changes only when the player
 * reports back, never in the click handler. The seek bar runs on its own: a Runnable on the
 * main-thread Handler reposts itself, starts in onStart, stops in onStop and pauses while the user
 * drags.
 */
package com.dalrodor.teldetra.android.view;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.player.PlayerManager;
import com.dalrodor.teldetra.android.controller.player.PlayerTimerManager;
import com.dalrodor.teldetra.android.model.robbocon.Content;
import com.s2c.android.bitmaploader.ImageConfiguration;
import com.s2c.android.bitmaploader.ImageLoaderManager;
import com.teldetra.config.AppsConfig;

import net.cysalix.android.common.helper.Utilities;

/**
 * Full player screen: the current content with its album cover, play/pause, previous, next, seek,
 * shuffle, repeat and the sleep timer, all through PlayerManager. TeldetraBaseActivity registers
 * it as a player observer in onStart and replays the player state there, so the screen is redrawn
 * on every player event.
 */
public class PlayerActivity extends TeldetraBaseActivity {

	/**
	 * How often the seek bar follows the playing position, in milliseconds.
	 */
	private static final int SEEK_BAR_UPDATE_INTERVAL = 1000;

	private ImageView imageViewPlayerClose;
	private TextView textViewPlayerCollectionName;
	private ImageView imageViewPlayerAlbumCover;
	private TextView textViewPlayerContentName;
	private TextView textViewPlayerArtistName;
	private SeekBar seekBarPlayer;
	private Button buttonPlayerPrevious;
	private Button buttonPlayerPlayPause;
	private Button buttonPlayerNext;
	private ToggleButton toggleButtonPlayerShuffle;
	private ToggleButton toggleButtonPlayerRepeat;
	private Button buttonPlayerSleepTimer;

	/**
	 * Created while the activity is constructed on the main thread, so posted Runnables run where
	 * views may be touched.
	 */
	private Handler handler = new Handler();

	public PlayerActivity() {
		super(R.layout.player, false);
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {

		View mainContentView = findViewById(R.id.layoutMainContainerPlayer);
		// -1 means the client has no player background of its own.
		int playerBGResID = AppsConfig.getPlayerBGResID(this);
		if (playerBGResID != -1) {
			mainContentView.setBackgroundResource(playerBGResID);
		} else {
			mainContentView.setBackgroundDrawable(new BitmapDrawable(getResources(), UiEngine.Bitmaps.APP_BACKGROUND));
		}

		imageViewPlayerClose = (ImageView) findViewById(R.id.imageViewPlayerClose);
		textViewPlayerCollectionName = (TextView) findViewById(R.id.textViewPlayerCollectionName);
		imageViewPlayerAlbumCover = (ImageView) findViewById(R.id.imageViewPlayerAlbumCover);
		textViewPlayerContentName = (TextView) findViewById(R.id.textViewPlayerContentName);
		textViewPlayerArtistName = (TextView) findViewById(R.id.textViewPlayerArtistName);
		seekBarPlayer = (SeekBar) findViewById(R.id.seekBarPlayer);
		buttonPlayerPrevious = (Button) findViewById(R.id.buttonPlayerPrevious);
		buttonPlayerPlayPause = (Button) findViewById(R.id.buttonPlayerPlayPause);
		buttonPlayerNext = (Button) findViewById(R.id.buttonPlayerNext);
		toggleButtonPlayerShuffle = (ToggleButton) findViewById(R.id.toggleButtonPlayerShuffle);
		toggleButtonPlayerRepeat = (ToggleButton) findViewById(R.id.toggleButtonPlayerRepeat);
		buttonPlayerSleepTimer = (Button) findViewById(R.id.buttonPlayerSleepTimer);

		// The album cover settings are kept on PlayerManager, so they are made once per process.
		// The application context is used because the settings outlive this screen.
		if (PlayerManager.imageConfiguration == null) {
			// Both sides use the screen width, so the cover is square and as wide as the screen of
			// the first PlayerActivity; e.g. a 1080-pixel-wide screen gives 1080×1080 for the rest
			// of the process, even after a rotation, since the configuration is never rebuilt.
			int coverSize = Utilities.getScreenWidth(this);
			PlayerManager.imageConfiguration = new ImageConfiguration(false, false, coverSize, coverSize,
					getApplicationContext(), R.drawable.place_holder);
		}

		handleButtonsEvents();
	}

	/**
	 * Reads everything from PlayerManager, so it does not matter which player event called it.
	 * With no current content the content views keep what they show.
	 */
	private void updatePlayerUI() {
		PlayerManager playerManager = getMediaPlayerService();
		Content current = playerManager.getCurrentContent();

		textViewPlayerCollectionName.setText(playerManager.getNowPlayingCollectionName());
		if (current != null) {
			textViewPlayerContentName.setText(current.getName());
			textViewPlayerArtistName.setText(current.getArtist().getName());
			// PlayerManager.imageConfiguration is already set here, because doOnCreate runs before
			// onStart registers this screen as an observer.
			ImageLoaderManager.loadAlbumCover(current.getAlbum(), imageViewPlayerAlbumCover,
					PlayerManager.imageConfiguration);
		}
		// Same rule as the notification's play/pause button: only a playing track is paused.
		buttonPlayerPlayPause.setText(playerManager.getState() == PlayerManager.PlayerState.PLAYING
				? R.string.pause : R.string.play);
		// setChecked does not call the click listeners below, so a redraw never sends a shuffle or
		// repeat command back to the player.
		toggleButtonPlayerShuffle.setChecked(playerManager.isShuffleOn());
		toggleButtonPlayerRepeat.setChecked(playerManager.isRepeatOn());
	}

	/**
	 * Both values are 0 while nothing is playing or paused.
	 */
	private void updateSeekBar() {
		seekBarPlayer.setMax(getMediaPlayerService().getDuration());
		// Max is set before progress because SeekBar clamps progress to max; e.g. progress 90000
		// is not cut down by a previous track's max of 60000.
		seekBarPlayer.setProgress(getMediaPlayerService().getCurrentPosition());
	}

	/**
	 * Reposts itself every SEEK_BAR_UPDATE_INTERVAL until removeCallbacks; every post has to
	 * follow a removal or two loops would run, and the onStart/onStop and drag start/stop pairs
	 * keep to that.
	 */
	private Runnable seekBarUpdater = new Runnable() {

		@Override
		public void run() {
			updateSeekBar();
			handler.postDelayed(this, SEEK_BAR_UPDATE_INTERVAL);
		}
	};

	private void handleButtonsEvents() {

		imageViewPlayerClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		buttonPlayerPlayPause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// start() resumes a paused track.
				if (getMediaPlayerService().getState() == PlayerManager.PlayerState.PLAYING) {
					getMediaPlayerService().pause();
				} else {
					getMediaPlayerService().start();
				}
			}
		});

		buttonPlayerNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getMediaPlayerService().playNextContent();
			}
		});

		buttonPlayerPrevious.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getMediaPlayerService().playPreviousContent();
			}
		});

		toggleButtonPlayerShuffle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isChecked already holds the new value, because a ToggleButton flips itself
				// before its click listener runs; the same holds for repeat below.
				getMediaPlayerService().setShuffleNowPlaylist(toggleButtonPlayerShuffle.isChecked());
			}
		});

		toggleButtonPlayerRepeat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getMediaPlayerService().setRepeatNowPlaylist(toggleButtonPlayerRepeat.isChecked());
			}
		});

		buttonPlayerSleepTimer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// PlayerTimerManager owns the timer dialog; this screen only supplies itself as
				// the context.
				PlayerTimerManager.getInstance().showTimerAlert(PlayerActivity.this);
			}
		});

		seekBarPlayer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// Left empty so the position is sent once, on release, not on every drag step.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			/**
			 * The bar stops following the player while the user drags it.
			 */
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				handler.removeCallbacks(seekBarUpdater);
			}

			/**
			 * PlayerManager drops the seek unless a track is playing.
			 */
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Progress is in the same unit as getDuration, since that value is the bar's max;
				// e.g. releasing at the middle of a 200000-long track seeks to 100000.
				getMediaPlayerService().seekTo(seekBar.getProgress());
				// Restarts the loop that onStartTrackingTouch removed.
				handler.post(seekBarUpdater);
			}
		});
	}

	/**
	 * The player state itself is replayed by TeldetraBaseActivity.onStart through the observer
	 * callbacks below.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Starts the seek-bar loop; onStop holds the matching removal.
		handler.post(seekBarUpdater);
	}

	@Override
	public void onStop() {
		// Removed before super.onStop so no updates run on a stopped screen, and the queued
		// Runnable does not keep the activity reachable through the handler.
		handler.removeCallbacks(seekBarUpdater);
		super.onStop();
	}

	@Override
	public void onContentPlaying(Content current) {
		// Each callback calls super first and then redraws from PlayerManager rather than from the
		// passed content, so all five redraw the same way.
		super.onContentPlaying(current);
		updatePlayerUI();
	}

	@Override
	public void onContentBuffering(Content current) {
		super.onContentBuffering(current);
		updatePlayerUI();
	}

	@Override
	public void onContentPause(Content currentlyPaused) {
		super.onContentPause(currentlyPaused);
		updatePlayerUI();
	}

	@Override
	public void onContentResume(Content currentlyPaused) {
		super.onContentResume(currentlyPaused);
		updatePlayerUI();
	}

	@Override
	public void onContentComplete(Content completed, Throwable error) {
		super.onContentComplete(completed, error);
		updatePlayerUI();
	}
}
