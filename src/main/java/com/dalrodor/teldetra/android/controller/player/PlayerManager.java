/*
 * Controls music playback through a lazily created shared instance. PlayerInfo holds the queue and
 * current song, and each command becomes an action intent that PlayerService carries out while a
 * PlayerState is tracked here. Media player callbacks (onPrepared, onError, onCompletion, onInfo,
 * onSeekComplete) move that state forward and pick the next song, and start() also runs a premium
 * stream check and schedules a delayed play report. Each state change is posted through uiHandler
 * to weakly held PlayerObserver instances. It also builds the ongoing player notification and
 * registers observers with four receivers that call back into previous, next, play-pause and stop.
 */
package com.dalrodor.teldetra.android.controller.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.Engine;
import com.dalrodor.teldetra.android.controller.LogManager;
import com.dalrodor.teldetra.android.controller.backend.premium.CheckStreamSongOperation;
import com.dalrodor.teldetra.android.controller.backend.premium.StreamSongDeductOperation;
import com.dalrodor.teldetra.android.controller.backend.socialOperations.PlaySongRadioOperation;
import com.dalrodor.teldetra.android.controller.managers.ClosePlayerServiceReceiver;
import com.dalrodor.teldetra.android.controller.managers.NextPlayerServiceReceiver;
import com.dalrodor.teldetra.android.controller.managers.PausePlayerServiceReceiver;
import com.dalrodor.teldetra.android.controller.managers.PreviousPlayerServiceRecevier;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.Playlist;
import com.dalrodor.teldetra.android.model.premium.PremiumPackage;
import com.dalrodor.teldetra.android.model.robbocon.CategoryInfo;
import com.dalrodor.teldetra.android.model.robbocon.Content;
import com.dalrodor.teldetra.android.model.robbocon.ContentCollection;
import com.dalrodor.teldetra.android.view.TeldetraApplication;
import com.dalrodor.teldetra.android.view.TeldetraBaseActivity;
import com.dalrodor.teldetra.android.view.PlayerActivity;
import com.dalrodor.teldetra.android.view.UiEngine;
import com.s2c.android.bitmaploader.ImageConfiguration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestHandler;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;
import net.cysalix.android.common.view.CTApplication;

public class PlayerManager implements MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener {

	static PlayerManager instance;
	public static String REQUEST_ID_CHECK_STREAMING = "CheckSongStream";

	/**
	 * Creates the instance on the first call and returns the same one afterwards; creating it runs
	 * the constructor, which registers this manager with the four player receivers.
	 */
	public static PlayerManager getInstance() {
		if (instance == null) {
			instance = new PlayerManager();
		}
		return instance;
	}

	public static ImageConfiguration imageConfiguration = null;

	protected boolean isImageFetcherMemoryCacheEnabled() {
		return true;
	}

	private String collectionName;

	/**
	 * Gives "" rather than null, so callers can show it directly; playCollection sets it from the
	 * playlist or radio name and stop() clears it.
	 */
	public String getNowPlayingCollectionName() {
		return collectionName != null ? collectionName : "";
	}

	/**
	 * Radio mode is known only from radioChannel being set, which playCollection does for
	 * playRadioChannel and stop() undoes.
	 */
	public boolean isPlayingRadio() {
		return radioChannel != null;
	}

	public boolean isIdle() {
		return state == PlayerState.IDLE;
	}

	public boolean isPaused() {
		return state == PlayerState.PAUSED;
	}

	public boolean isPlaying() {
		return state == PlayerState.PLAYING;
	}

	/**
	 * PREPARING counts as buffering, so from start() until onPrepared the manager reports
	 * buffering.
	 */
	public boolean isBuffering() {
		return state == PlayerState.BUFFERING || state == PlayerState.PREPARING;
	}

	/**
	 * Reset to 0 by start() and filled from the media player in onPrepared, so it reads 0 while a
	 * track loads.
	 */
	private int currentTrackDuration;

	public int getDuration() {
		return getCurrentContent() != null ? currentTrackDuration : 0;
	}

	/**
	 * Asks PlayerService only while PLAYING or PAUSED; in any other state, or if the service
	 * throws IllegalStateException, the position is 0.
	 */
	public int getCurrentPosition() {

		if (state != PlayerState.PLAYING && state != PlayerState.PAUSED) {
			return 0;
		}

		try {
			return PlayerService.getCurrentPosition();
		} catch (IllegalStateException ex) {
			LogManager.error("IllegalStateException while getCurrentPosition, message[" + Utilities.errorToString(ex)
					+ "]");
		}
		return 0;
	}

	/**
	 * Every command takes this path: an intent for PlayerService carrying an ACTION_* string,
	 * handed to startService by executeAction using the application context.
	 */
	private Intent createActionIntent(String action) {
		Context context = TeldetraApplication.getContext();
		Intent intent = new Intent(context, PlayerService.class);
		intent.setAction(action);
		return intent;
	}

	private void executeAction(Intent intent) {
		Context context = TeldetraApplication.getContext();
		context.startService(intent);
	}

	/**
	 * Seeks only while PLAYING, so a seek while paused, buffering or idle is dropped;
	 * onSeekComplete reports playing once the service has finished.
	 */
	public void seekTo(int seekMilliseconds) {

		if (state != PlayerState.PLAYING) {
			return;
		}
		Intent intent = createActionIntent(PlayerService.ACTION_SEEK);
		intent.putExtra(PlayerService.KEY_INT_SEEK_POSITION, seekMilliseconds);
		executeAction(intent);
	}

	/**
	 * Runs the premium stream check for the current song; its result reaches requestObserver under
	 * REQUEST_ID_CHECK_STREAMING and can stop playback or call start() again.
	 */
	private void checkSongStreaming(boolean showErrorDialog) {
		CheckStreamSongOperation request = new CheckStreamSongOperation(getCurrentContent(),
				REQUEST_ID_CHECK_STREAMING, showErrorDialog, TeldetraBaseActivity.topActivity);
		request.addRequestObserver(requestObserver);
		request.execute();
	}

	/**
	 * Starts the current song from the beginning, or resumes it when PAUSED. It sets PREPARING and
	 * sends the path to PlayerService, then relies on onPrepared to begin sound, so isPlaying()
	 * stays false until then.
	 */
	public void start() {

		// Nothing new starts without a current song that has a streaming URL, or while a song is
		// PREPARING. isPaused is cleared even here, so the play-pause toggle calling start()
		// during PREPARING undoes an earlier pause before onPrepared reads it.
		if (mPlayerInfo.current() == null || state == PlayerState.PAUSED || state == PlayerState.PREPARING
				|| mPlayerInfo.current().getFullTrackDistinctType() == null
				|| mPlayerInfo.current().getFullTrackDistinctType().getStreamingURL() == null) {
			if(state == PlayerState.PAUSED)
				resume();
			isPaused = false;
			return;
		}

		// With premium enabled, a signed-in user whose package has expired gets the renew dialog,
		// but the check still runs; isFailedToStream is passed as its showErrorDialog argument.
		if (UiEngine.getSystemConfiguration().isPremiumServiceEnabled()) { 
			if(UserManager.getInstance().isUserAuthenticated()){
				PremiumPackage premiumPackage = UserManager.getInstance().getUserAccount().getPremiumPackage();
				if(premiumPackage!=null && premiumPackage.isExpired()){
					UserManager.showRenewBundleDialog(TeldetraBaseActivity.topActivity, TeldetraBaseActivity.topActivity.getString(R.string.bundle_exceeded_downloads_limit_alertbutton),
							TeldetraBaseActivity.topActivity.getString(R.string.bundle_package_expired_alertmsg));
				}
				checkSongStreaming(isFailedToStream); 
			}
		}
		// After a failed check start() goes no further; requestObserver clears the flag and calls
		// start() again once a check succeeds while nothing is playing or loading.
		if(isFailedToStream){
			return;
		}
		
		// Cleared so getDuration() doesn't report the previous track's length before onPrepared
		// sets the new one.
		currentTrackDuration = 0;
		state = PlayerState.PREPARING;

		Intent intent = createActionIntent(PlayerService.ACTION_START);
		// A downloaded copy, looked up by the song code, is played ahead of the streaming URL.
		String songPath = UserManager.getInstance().getDownloadedItemLocalPath(mPlayerInfo.current().getCode());
		if (songPath == null) {
			songPath = mPlayerInfo.current().getFullTrackDistinctType().getStreamingURL();
		}
		intent.putExtra(PlayerService.KEY_STRING_URL, songPath);
		intent.putExtra(PlayerService.KEY_STRING_NAME, mPlayerInfo.current().getName());
		executeAction(intent);

		// Drops the report timer of the previous song, so a song skipped or stopped before the
		// delay never sends its play report or stream deduction.
		cancelLogTimeTask();

		// Timer runs the task on its own background thread, and the task reads the current song
		// when it fires, not when it is scheduled.
		timerLogger = new Timer();
		loggingTask = new TimerTask() {

			@Override
			public void run() {

				LogManager.info("PlayerManager: Starting new content " + "id[" + getCurrentContentId() + "] name[" + getCurrentContentName() + "]");

				Logger.instance().v("Steaming song", "PlayerManager: Starting new content " + "id[" + getCurrentContentId() + "] name[" + getCurrentContentName() + "]",false);
												
				PlaySongRadioOperation request = new PlaySongRadioOperation(TeldetraApplication.getContext(), getCurrentContentId());
				request.execute();
				if (UiEngine.getSystemConfiguration().isPremiumServiceEnabled()) {
					StreamSongDeductOperation operation = new StreamSongDeductOperation(getCurrentContent(), null, false, TeldetraApplication.getContext());
					operation.execute();
				}
				LogManager.logEvent("LISTENING_SONG");
			}
		};
		// Timer.schedule with a single delay runs the task once, after
		// Consts.getPlaySongLogAfterTime() milliseconds.
		timerLogger.schedule(loggingTask, Consts.getPlaySongLogAfterTime());
		// Observers see buffering at once; the playing event follows from onPrepared.
		fireEventContentBuffering();
		isPaused = false;
	}

	/**
	 * Records a pause request. onPrepared reads it so that a pause pressed while PREPARING takes
	 * effect as soon as the track is ready, and start() clears it.
	 */
	boolean isPaused;

	/**
	 * Only a PLAYING song is paused in the service; in any other state the call still records
	 * isPaused and fires the paused event, so observers see the pause before the song is ready.
	 */
	public void pause() {
		if (state == PlayerState.PLAYING) {

			state = PlayerState.PAUSED;
			Intent intent = createActionIntent(PlayerService.ACTION_PAUSE);
			executeAction(intent);
		}
		fireEventContentPaused();
		isPaused = true;
	}

	/**
	 * Reached only from start() in the PAUSED state; with no current song, or when IDLE or
	 * PREPARING, it does nothing.
	 */
	private void resume() {

		if (mPlayerInfo.current() == null || state == PlayerState.IDLE || state == PlayerState.PREPARING) {
			return;
		}
		state = PlayerState.PLAYING;
		Intent intent = createActionIntent(PlayerService.ACTION_RESUME);
		executeAction(intent);
		fireEventContentResumed();
	}

	/**
	 * Clears playlist, radio and name but keeps the queue and current song in PlayerInfo, so the
	 * completed event still carries the last song and getCurrentContent() still returns it.
	 */
	public void stop() {

		cancelLogTimeTask();

		nowPlayingPlaylist = null;
		radioChannel = null;
		collectionName = null;

		Intent intent = createActionIntent(PlayerService.ACTION_STOP);
		executeAction(intent);

		state = PlayerState.IDLE;
		fireEventContentComplete(null);
	}

	/**
	 * Cancelling the Timer also discards its pending logging task; the field is nulled because a
	 * cancelled Timer accepts no new tasks, so start() builds a fresh one.
	 */
	void cancelLogTimeTask() {

		if (timerLogger != null) {
			timerLogger.cancel();
			timerLogger = null;
		}
	}

	/**
	 * The usual path is IDLE, then PREPARING in start(), PLAYING in onPrepared, and PAUSED and
	 * back through pause and resume; errors, completion and stop() return to IDLE.
	 */
	public enum PlayerState {
		IDLE, PREPARING, BUFFERING, PLAYING, PAUSED;
	}

	private TimerTask loggingTask;
	private Timer timerLogger;

	/**
	 * Holds the queue twice: contentCollection in the order given and shuffledContentCollection,
	 * which shuffling reorders, with currentSong pointing into them. Moves read the shuffled list
	 * while shuffle is on, so turning it off goes back to the given order around the same song.
	 */
	private class PlayerInfo {

		private boolean isShuffleOn;
		private boolean isRepeatOn;

		private ContentCollection contentCollection = new ContentCollection();
		private ContentCollection shuffledContentCollection = new ContentCollection();

		private Content currentSong;

		/**
		 * A different list is copied into both lists. When handed its own list, only the shuffled
		 * copy is rebuilt, because clearing contentCollection first would also empty the source
		 * being copied.
		 */
		public void setCollection(ContentCollection collection) {
			if (collection.getContentList() != contentCollection.getContentList()) {
				contentCollection.getContentList().clear();
				shuffledContentCollection.getContentList().clear();
				for (Content song : collection.getContentList()) {
					contentCollection.getContentList().add(song);
					shuffledContentCollection.getContentList().add(song);
				}
			} else {
				shuffledContentCollection.getContentList().clear();
				for (Content song : collection.getContentList()) {
					shuffledContentCollection.getContentList().add(song);
				}
			}
		}

		/**
		 * Appends to both lists, then reshuffles the whole shuffled list when shuffle is on, so
		 * the new song lands at a random place in shuffle order.
		 */
		public void addContent(Content song) {
			contentCollection.getContentList().add(song);
			shuffledContentCollection.getContentList().add(song);
			setShuffle(isShuffleOn);
		}

		/**
		 * Turning shuffle off leaves the shuffled list as it is; it just stops being read.
		 */
		public void setShuffle(boolean isOn) {
			isShuffleOn = isOn;
			if (isOn) {
				Collections.shuffle(shuffledContentCollection.getContentList());
			}
		}

		/**
		 * Null keeps the current song; the return value is whichever song is current afterwards.
		 */
		public Content setCurrentContent(Content currentSong) {
			if (currentSong == null) {
				currentSong = this.currentSong;
			}
			this.currentSong = currentSong;
			return currentSong;
		}

		public void setRepeat(boolean isOn) {
			isRepeatOn = isOn;
		}

		public Content current() {
			return currentSong;
		}

		public ContentCollection currentContentCollection() {
			return contentCollection;
		}

		/**
		 * Example with 5 songs: current at index 4 gives 5, which repeat wraps to 0 and which
		 * yields null without repeat, as does a wrap to a song that failed to stream. A current
		 * song that is not in the list gives index 0. An empty list with repeat on divides by zero.
		 */
		private Content calculateNext() {
			List<Content> contentList = isShuffleOn ? shuffledContentCollection.getContentList() : contentCollection
					.getContentList();

			int nextIndex = contentList.indexOf(currentSong) + 1;
			if (isRepeatOn) {
				nextIndex %= contentList.size();
			}

			Content next = null;

			if (nextIndex < contentList.size()) {
				next = contentList.get(nextIndex);
			}
			
			if(contentList.indexOf(currentSong) + 1 >= contentList.size() && next!=null && next.getStreamingError() != null){
				next=null;
			}			
			return next;
		}

		public boolean hasNext() {
			return calculateNext() != null;
		}

		/**
		 * Leaves currentSong unchanged when there is no next song, so calling next() at the end
		 * keeps the last song current.
		 */
		public Content next() {
			Content next = calculateNext();
			if (next != null) {
				currentSong = next;
			}
			return next;
		}

		/**
		 * Example with 5 songs: current at index 0 gives -1, which repeat turns into (5 - 1) % 5 =
		 * 4 and which gives null without repeat. A current song not in the list gives -2, so
		 * repeat picks index 3.
		 */
		private Content calculatePrevious() {
			List<Content> contentList = isShuffleOn ? shuffledContentCollection.getContentList() : contentCollection
					.getContentList();

			int previousIndex = contentList.indexOf(currentSong) - 1;
			if (isRepeatOn) {
				previousIndex = (contentList.size() + previousIndex) % contentList.size();
			}

			Content previous = null;

			if (previousIndex >= 0 && previousIndex < contentList.size()) {
				previous = contentList.get(previousIndex);
			}
			return previous;
		}

		public boolean hasPrevious() {
			return calculatePrevious() != null;
		}

		public Content previous() {
			Content prev = calculatePrevious();

			if (prev != null) {
				currentSong = prev;
			}
			return prev;
		}

		/**
		 * Marks the current song for unknown or server-died errors and for unsupported, malformed,
		 * IO or timed-out extras, and calculateNext reads this mark to stop a repeat wrap onto
		 * that song. The text keeps both codes, e.g. "Streaming Error what[1] extra[-1004]".
		 */
		public void onError(int what, int extra) {
			boolean isStreamingError = false;
			String message = "Streaming Error ";
			if ((what == MediaPlayer.MEDIA_ERROR_UNKNOWN) || (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)) {
				isStreamingError = true;
			}

			switch (extra) {
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			case MediaPlayer.MEDIA_ERROR_MALFORMED:
			case MediaPlayer.MEDIA_ERROR_IO:
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
				isStreamingError = true;
				break;
			}

			if (currentSong != null && isStreamingError) {
				currentSong.setStreamingError(message + "what[" + what + "] extra[" + extra + "]");
			}
		}
	}

	/**
	 * The user's shuffle and repeat choices, kept apart from PlayerInfo's flags because radio
	 * forces both on there; isShuffleOn() and isRepeatOn() report these choices, not the radio
	 * override.
	 */
	private boolean isShuffle;
	private boolean isRepeat;

	private Playlist nowPlayingPlaylist;
	private CategoryInfo radioChannel;

	public void setRadioChannel(CategoryInfo radioChannel) {
		this.radioChannel = radioChannel;
	}

	public CategoryInfo getRadioChannel() {
		return radioChannel;
	}

	/**
	 * Sends a PlaySongRadioOperation for the channel, then starts its collection from the first
	 * song; playCollection forces repeat and shuffle on for it.
	 */
	public void playRadioChannel(CategoryInfo radio, ContentCollection collection) {

		PlaySongRadioOperation request = new PlaySongRadioOperation(TeldetraApplication.getContext(), radio);
		request.execute();

		playCollection(0, collection, radio, null, radio.getName());
	}

	public void playPlaylist(int selectedSongIndex, Playlist playlist) {
		if (playlist != null) {
			playCollection(selectedSongIndex, playlist.getContentList(), null, playlist, playlist.getName());
		}
	}

	public void playCollection(int selectedSongIndex, ContentCollection collection, String collectionName) {
		playCollection(selectedSongIndex, collection, null, null, collectionName);
	}

	/**
	 * Returns with no effect for a null collection or an index outside the item list.
	 */
	private void playCollection(int selectedSongIndex, ContentCollection collection, CategoryInfo radio, Playlist playlist, String collectionName) {

		if (collection == null || collection.getItemList() == null || selectedSongIndex < 0 || selectedSongIndex >= collection.getItemList().size()) {
			return;
		}

		Content selectedSong = collection.getContentList().get(selectedSongIndex);
		// A request for the song already preparing, buffering or playing (codes compared ignoring
		// case) is ignored, so a repeated tap doesn't restart it. A PAUSED song passes this check
		// and plays again from the beginning.
		if (mPlayerInfo.current() != null && Utilities.isNullString(mPlayerInfo.current().getCode()) == false && Utilities.isNullString(selectedSong.getCode()) == false && mPlayerInfo.current().getCode().compareToIgnoreCase(selectedSong.getCode()) == 0 && (state == PlayerState.BUFFERING || state == PlayerState.PREPARING || state == PlayerState.PLAYING)) {
			// the current song is matching what should be played.
			return;
		}
		nowPlayingPlaylist = playlist;
		radioChannel = radio;
		this.collectionName = collectionName; // should be playlist name or radio name

		// Ends the previous song for observers before the queue is replaced, so its completed
		// event still carries the old content.
		if (state != PlayerState.IDLE && getCurrentContent() != null) {
			state = PlayerState.IDLE;
			fireEventContentComplete(null);
		}

		// Radio always repeats and shuffles whatever the user chose, while isRepeat and isShuffle
		// stay as they were for the next non-radio queue.
		mPlayerInfo.setRepeat(radioChannel != null ? true : isRepeat);
		mPlayerInfo.setShuffle(radioChannel != null ? true : isShuffle);

		if (radioChannel != null) {
			// The list from collection.getContentList() is itself shuffled before copying. The
			// first song is still the one taken at index 0 beforehand, and the rest follow in the
			// new order.
			Collections.shuffle(collection.getContentList());
		}
		// The queue is set before the current song and start(), because start() plays whatever
		// PlayerInfo holds as current.
		mPlayerInfo.setCollection(collection);
		mPlayerInfo.setCurrentContent(selectedSong);
		start();
	}

	/**
	 * Replaces the playlist and name shown for the queue without touching the queue itself.
	 */
	public void updateCurrentPlayingPlayList(Playlist playlist) {
		this.nowPlayingPlaylist = playlist;
		this.collectionName = playlist.getName();
	}

	public Playlist getNowPlayingPlaylist() {
		return nowPlayingPlaylist;
	}

	/**
	 * Stores the choice and applies it to the running queue at once.
	 */
	public void setRepeatNowPlaylist(boolean isOn) {
		this.isRepeat = isOn;
		mPlayerInfo.setRepeat(isOn);
	}

	public void setShuffleNowPlaylist(boolean isOn) {
		this.isShuffle = isOn;
		mPlayerInfo.setShuffle(isOn);
	}

	public boolean isShuffleOn() {
		return isShuffle;
	}

	public boolean isRepeatOn() {
		return isRepeat;
	}

	/**
	 * Both this and getNowPlayingContentCollection return PlayerInfo's given-order list, not the
	 * shuffle order that next() and previous() follow while shuffle is on.
	 */
	public List<Content> getNowPlayingContentList() {
		return mPlayerInfo.contentCollection.getContentList();
	}

	public ContentCollection getNowPlayingContentCollection() {
		return mPlayerInfo.contentCollection;
	}

	public PlayerState getState() {
		return state;
	}

	private PlayerState state = PlayerState.IDLE;
	private PlayerInfo mPlayerInfo = new PlayerInfo();

	public String getCurrentContentId() {
		return mPlayerInfo.current() != null ? mPlayerInfo.current().getCode() : null;
	}

	public String getCurrentContentName() {
		return mPlayerInfo.current() != null ? mPlayerInfo.current().getName() : null;
	}

	public Content getCurrentContent() {
		return mPlayerInfo.current();
	}

	public ContentCollection getCurrentContentCollection() {
		return mPlayerInfo.currentContentCollection();
	}

	/* Player adapters */

	public void onPrepared(MediaPlayer mediaPlayer) {
		// The duration is taken in any state, but the track starts only if still PREPARING. A
		// pause asked for meanwhile (isPaused) pauses it right after starting and leaves it
		// PAUSED. The playing event fires in every case.
		synchronized (state) {
			this.currentTrackDuration = mediaPlayer.getDuration();
			if (state == PlayerState.PREPARING) {
				mediaPlayer.start();
				state = PlayerState.PLAYING;
				if (isPaused) {
					mediaPlayer.pause();
					state = PlayerState.PAUSED;
				}
			}
		}
		fireEventContentPlaying();
	}

	/**
	 * Set when a stream check fails and cleared when one succeeds; while set, start() runs the
	 * check but plays nothing.
	 */
	private boolean isFailedToStream = false;
	
	RequestObserver requestObserver = new RequestObserver() {

    	@Override
		public void updateStatus(Integer requestId, String status) {
		}

		@Override
		public void handleRequestFinished(Object requestId, Throwable exception, Object resultObject) {
			// On failure playback stops and the flag is set before any dialog. For CTHttpError, a
			// timeout and the statuses -1, 600, 601 and 602 each get their own dialog and return;
			// other statuses show the error's message when it is not empty, and other exception
			// types show nothing.
			if (requestId == REQUEST_ID_CHECK_STREAMING) {
				Activity top = TeldetraBaseActivity.topActivity;

				// a failed check stops playback and tells the user why
				if (exception != null) {
					//Failed to get stream
					stop();
					isFailedToStream = true;
					String msg = "";
					if (exception instanceof CTHttpError) {
						int statusCode = ((CTHttpError) exception).getStatusCode();
						msg = ((CTHttpError) exception).getErrorMsg();

						if (RequestHandler.isRequestTimedOut(statusCode)) {
							ErrorDialog.showMessageDialog(top.getString(R.string.attention), top.getString(R.string.timeout), top);
							return;
						}

						if (statusCode == -1) {
							ErrorDialog.showMessageDialog(top.getString(R.string.attention), top.getString(R.string.conn_error), top);
							return;
						}

						if (statusCode == 601) {
							UserManager.showRenewBundleDialog(top, top.getString(R.string.bundle_exceeded_downloads_limit_alertbutton),
									top.getString(R.string.bundle_exceeded_downloads_limit_alertmsg));
							return;
						}

						if (statusCode == 602) {
							UserManager.showRenewBundleDialog(top, top.getString(R.string.bundle_exceeded_downloads_limit_alertbutton),
									top.getString(R.string.bundle_exceeded_streams_limit_alertmsg));
							return;
						}

						if (statusCode == 600) {
							UserManager.showRenewBundleDialog(top, top.getString(R.string.bundle_exceeded_downloads_limit_alertbutton),
									top.getString(R.string.bundle_package_expired_alertmsg));
							return;
						}
					}

					if (!Utilities.isNullString(msg))
						ErrorDialog.showMessageDialog(null, msg, top);

				} else {
					// On success playback restarts only when nothing is playing or loading, so a
					// check that passes during playback doesn't restart the song.
					isFailedToStream=false;
					if ((state != PlayerState.PLAYING) && (state != PlayerState.BUFFERING) && (state != PlayerState.PREPARING))
						start();
				}
			}
		}

		@Override
		public void requestCanceled(Integer requestId, Throwable exception) {
		}
	};
	
	/**
	 * Event codes travel in Message.arg1, and fireEvent maps them back to PlayerObserver calls.
	 */
	private static final int EVENT_BUFFERING = 0;

	/**
	 * A Handler built without a Looper binds to the thread that constructs this manager, so
	 * observers run there in posting order whatever thread fired the event. The error read from
	 * the message data is null for every event except an error completion.
	 */
	Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			fireEvent((Content) msg.obj, msg.arg1, (Throwable) msg.getData().getSerializable(EVENT_ERROR_KEY));
		}
	};

	/**
	 * A what of -38 is returned as handled with no state change, event or message; every other
	 * error sets IDLE first.
	 */
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra, String trackInfo) {
		if (what == -38) {
			// just ignore it.
			return true;
		}
		Engine.LOGGER.info(String.format("PlayerManager error what[%d] extra[%d]", what, extra));
		state = PlayerState.IDLE;

		String message = "";

		boolean isToPlayNextSong = false;

		// Example: MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO builds "Unknown error. Please make sure
		// of your internet connection." and moves on to the next song. The progressive-playback
		// extra alone gives a message but no skip.
		if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
			message += "Unknown error.";
			isToPlayNextSong = true;
		} else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			message += "Server died.";
			isToPlayNextSong = true;
		}

		switch (extra) {
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			message += " Unsupported song type.";
			isToPlayNextSong = true;
			break;
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			message += " Mal formed song data.";
			isToPlayNextSong = true;
			break;
		case MediaPlayer.MEDIA_ERROR_IO:
			message += " Please make sure of your internet connection.";
			isToPlayNextSong = true;
			break;
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			message += " Time out, please make sure of your internet connection.";
			isToPlayNextSong = true;
			break;
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			message += " Progressive playback not supported.";
			break;
		}

		// With trackInfo the current song is also marked as failed, which keeps a repeat wrap from
		// landing on it again.
		if (trackInfo != null) {
			mPlayerInfo.onError(what, extra);
			LogManager.error("player error while streaming song " + trackInfo + " and error: " + message);
		}

		// Observers get the completed event with the error only while connected.
		if (Utilities.isConnected(CTApplication.getContext())) {
			fireEventContentComplete(new Exception(message));
		}

		if (message.length() > 0) {
			Toast.makeText(TeldetraApplication.getContext(), message, Toast.LENGTH_LONG).show();
		}

		// Offline, state is briefly set to PLAYING so that pause() sends ACTION_PAUSE and leaves
		// the player PAUSED rather than trying the next song; online, the queue moves on.
		if (isToPlayNextSong) {
			boolean isConnected = Utilities.isConnected(CTApplication.getContext());
			if (isConnected == false) {
				state = PlayerState.PLAYING;
				pause();
			} else {
				if (!isPaused())
					playNextContent();
			}
		}
		return true;
	}

	/**
	 * At a song's end observers get the completed event first. The queue then moves on, or, with
	 * no next song, stop() ends playback and clears playlist and radio.
	 */
	public void onCompletion() {
		state = PlayerState.IDLE;
		fireEventContentComplete(null);
		if (mPlayerInfo.hasNext()) {
			playNextContent();
		} else {
			stop();
		}
	}

	/**
	 * Only seekTo, which requires PLAYING, starts a seek, so this reports the song as playing
	 * again.
	 */
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		fireEventContentPlaying();		
	}

	/**
	 * Buffering start and end map to buffering and playing events only; the state is left
	 * unchanged, and every info code is returned as handled.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {

		Engine.LOGGER.info(String.format("PlayerManager info update what[%d] extra[%d]", what, extra));		
		Logger.instance().v("PlayerManager-onInfo", String.format("PlayerManager info update what[%d] extra[%d]", what, extra),false);

		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			fireEventContentBuffering();
			break;

		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			fireEventContentPlaying();
			break;

		}
		return true;
	}

	/**
	 * IDLE is set before start() so the old song's PAUSED or PREPARING state doesn't block the new
	 * one. With no next song and an IDLE player, the service is told to stop without clearing
	 * playlist or radio as stop() would.
	 */
	public void playNextContent() {
		if (mPlayerInfo.hasNext()) {
			state = PlayerState.IDLE;
			mPlayerInfo.next();
			start();
		} else if (state == PlayerState.IDLE && !mPlayerInfo.hasNext()) {
			Intent intent = createActionIntent(PlayerService.ACTION_STOP);
			executeAction(intent);
		}
	}

	/**
	 * Does nothing at the head of the queue when repeat is off.
	 */
	public void playPreviousContent() {
		if (mPlayerInfo.hasPrevious()) {
			state = PlayerState.IDLE;
			mPlayerInfo.previous();
			start();
		}
	}

	/* Observer implemenation */
	private ArrayList<WeakReference<PlayerObserver>> playerObservers = new ArrayList<WeakReference<PlayerObserver>>();

	public interface PlayerObserver {

		public void onContentComplete(Content content, Throwable exception);

		public void onContentPlaying(Content content);

		public void onContentPause(Content content);

		public void onContentResume(Content content);

		public void onContentBuffering(Content content);
	}

	/**
	 * Held weakly, so an observer that nothing else holds drops out without removal. Removing
	 * first keeps one entry per observer, so adding it twice leaves one.
	 */
	public void addPlayerObserver(PlayerObserver observer) {
		WeakReference<PlayerObserver> ref = new WeakReference<PlayerObserver>(observer);

		removePlayerObserver(observer);
		playerObservers.add(ref);
	}

	/**
	 * Walks backwards so that removing an entry doesn't skip the next, and purges cleared
	 * references on the way.
	 */
	public void removePlayerObserver(PlayerObserver observer) {

		for (int i = playerObservers.size() - 1; i >= 0; i--) {
			WeakReference<PlayerObserver> ref = playerObservers.get(i);
			if ((ref.get() == null) || (ref.get() == observer)) {
				playerObservers.remove(ref);
			}
		}
	}

	private static final int EVENT_COMPLETED = 2;
	private static final int EVENT_PLAYING = 1;
	private static final int EVENT_PAUSED = 3;
	private static final int EVENT_RESUMED = 4;

	/** The error that ended the content, in the completed event's data; none for a normal end. */
	private static final String EVENT_ERROR_KEY = "error";

	/**
	 * The content is read when posting, so after stop() the completed event still names the last
	 * song.
	 */
	private void fireEventContentComplete(Throwable error) {
		Message msg = uiHandler.obtainMessage();
		msg.arg1 = EVENT_COMPLETED;
		msg.obj = getCurrentContent();
		msg.getData().putSerializable(EVENT_ERROR_KEY, error);
		uiHandler.sendMessage(msg);
	}

	private void fireEventContentPlaying() {
		Message msg = uiHandler.obtainMessage();
		msg.arg1 = EVENT_PLAYING;
		msg.obj = getCurrentContent();
		uiHandler.sendMessage(msg);
	}

	private void fireEventContentBuffering() {
		Message msg = uiHandler.obtainMessage();
		msg.arg1 = EVENT_BUFFERING;
		msg.obj = getCurrentContent();
		uiHandler.sendMessage(msg);
	}

	private void fireEventContentPaused() {
		Message msg = uiHandler.obtainMessage();
		msg.arg1 = EVENT_PAUSED;
		msg.obj = getCurrentContent();
		uiHandler.sendMessage(msg);
	}

	private void fireEventContentResumed() {
		Message msg = uiHandler.obtainMessage();
		msg.arg1 = EVENT_RESUMED;
		msg.obj = getCurrentContent();
		uiHandler.sendMessage(msg);
	}

	/**
	 * Newest observers are called first because the list is walked from the end; cleared
	 * references are dropped as they are met, and an unknown event code calls nothing.
	 */
	public void fireEvent(Content content, int event, Throwable exception) {
		for (int i = playerObservers.size() - 1; i >= 0; i--) {
			WeakReference<PlayerObserver> ref = playerObservers.get(i);
			if (ref.get() == null) {
				playerObservers.remove(ref);
				continue;
			}

			switch (event) {
			case EVENT_PLAYING:
				ref.get().onContentPlaying(content);
				break;
			case EVENT_COMPLETED:				
				ref.get().onContentComplete(content, exception);
				break;
			case EVENT_PAUSED:
				ref.get().onContentPause(content);
				break;
			case EVENT_RESUMED:
				ref.get().onContentResume(content);
				break;
			case EVENT_BUFFERING:
				ref.get().onContentBuffering(content);
				break;
			}
		}
	}

	/**
	 * Field initializers run before this body, so the four observer fields are already set when
	 * they are registered.
	 */
	public PlayerManager() {

		PreviousPlayerServiceRecevier.addPlayerPlayPreviousObserver(playerPlayPreviousObserver);
		NextPlayerServiceReceiver.addPlayerPlayNextObserver(playerPlayNextObserver);
		PausePlayerServiceReceiver.addPlayerPlayPauseObserver(playerPlayPauseObserver);
		ClosePlayerServiceReceiver.addPlayerCloseObserver(playerCloseObserver);
	}

	PreviousPlayerServiceRecevier.PlayerPlayPreviousObserver playerPlayPreviousObserver = new PreviousPlayerServiceRecevier.PlayerPlayPreviousObserver() {

		@Override
		public void onPlayPreviousListener() {
			playPreviousContent();
		}
	};

	NextPlayerServiceReceiver.PlayerPlayNextObserver playerPlayNextObserver = new NextPlayerServiceReceiver.PlayerPlayNextObserver() {

		@Override
		public void onPlayNextListener() {
			playNextContent();
		}
	};

	ClosePlayerServiceReceiver.PlayerCloseObserver playerCloseObserver = new ClosePlayerServiceReceiver.PlayerCloseObserver() {

		@Override
		public void onPlayCloseListener() {
			stop();
		}
	};

	/**
	 * A toggle: PLAYING pauses, and any other state calls start(), which resumes a paused song or
	 * starts the current one.
	 */
	PausePlayerServiceReceiver.PlayerPlayPauseObserver playerPlayPauseObserver = new PausePlayerServiceReceiver.PlayerPlayPauseObserver() {

		@Override
		public void onPlayPauseListener() {
			if (getState() == PlayerState.PLAYING) {
				pause();
			} else {
				start();
			}
		}
	};

	/**
	 * Actions of the broadcasts that the notification buttons send.
	 */
	static final String PLAYER_PLAY_PAUSE_ITEM = "com.dalrodor.teldetra.android.controller.managers.PLAY_PAUSE_ITEM";
	static final String PLAYER_PLAY_NEXT_ITEM = "com.dalrodor.teldetra.android.controller.managers.PLAY_NEXT_ITEM";
	static final String PLAYER_PLAY_PREVIOUS_ITEM = "com.dalrodor.teldetra.android.controller.managers.PLAY_PREVIOUS_ITEM";
	static final String PLAYER_PLAY_CLOSE = "com.dalrodor.teldetra.android.controller.managers.PLAY_CLOSE";
	static final String NOW_PLAYING_PLAYLIST = "now_playing_playlist";
	static final String NOW_PLAYING_INDEX = "now_playing_index";
	
	private Notification notification;
	private RemoteViews remoteViews;
	private RemoteViews expandedView;
	private NotificationManager mNotificationManager;
	
	public static final int NOTIFICATION_PLAYER_ID = 1;
	
	/**
	 * Cleared each time getForegroundNotification builds a notification.
	 */
	public boolean isPlayerNotificationCancelled = true;

	/**
	 * Returns null with no current song; otherwise it builds collapsed and expanded views with the
	 * same buttons, texts and image and wraps them in an ongoing notification.
	 */
	@SuppressLint("NewApi")
	public Notification getForegroundNotification(Context context, Bitmap bitmap) {
		Notification notification = null;
		if (getCurrentContent() == null) {
			return notification;
		}
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.playing_service_layout);
		expandedView = new RemoteViews(context.getPackageName(), R.layout.playing_service_layout_expanded);
		// Buffering and preparing count as playing, so the pause button shows while a track loads.
		boolean isPlaying = getState() == PlayerState.PLAYING || getState() == PlayerState.BUFFERING || getState() == PlayerState.PREPARING;

		// All broadcasts share the request code NOTIFICATION_PLAYER_ID but differ in action, so
		// each is a separate PendingIntent, and FLAG_UPDATE_CURRENT refreshes it on each build.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_PLAYER_ID, new Intent(PLAYER_PLAY_PREVIOUS_ITEM), PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.pre_button, pendingIntent);
		expandedView.setOnClickPendingIntent(R.id.pre_button_expanded, pendingIntent);

		pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_PLAYER_ID, new Intent(PLAYER_PLAY_NEXT_ITEM), PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.next_button, pendingIntent);
		expandedView.setOnClickPendingIntent(R.id.next_button_expanded, pendingIntent);

		pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_PLAYER_ID, new Intent(PLAYER_PLAY_CLOSE), PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.close_btn, pendingIntent);
		expandedView.setOnClickPendingIntent(R.id.close_btn_expanded, pendingIntent);

		pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_PLAYER_ID, new Intent(PLAYER_PLAY_PAUSE_ITEM), PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.pause_button, pendingIntent);
		expandedView.setOnClickPendingIntent(R.id.pause_button_expanded, pendingIntent);

		// Play and pause send the same action; only one of the two buttons is visible, chosen by
		// isPlaying.
		pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_PLAYER_ID, new Intent(PLAYER_PLAY_PAUSE_ITEM), PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.play_button, pendingIntent);
		expandedView.setOnClickPendingIntent(R.id.play_button_expanded, pendingIntent);

		remoteViews.setTextViewText(R.id.content_name, getCurrentContent().getName());
		remoteViews.setTextViewText(R.id.content_details, getCurrentContent().getArtist().getName() + " - " + getCurrentContent().getAlbum().getName());
		
		expandedView.setTextViewText(R.id.content_name_expanded, getCurrentContent().getName());
		expandedView.setTextViewText(R.id.content_details_expanded, getCurrentContent().getArtist().getName());
		expandedView.setTextViewText(R.id.content_details_2_expanded, getCurrentContent().getAlbum().getName());
		
		remoteViews.setViewVisibility(R.id.play_button, isPlaying == true ? View.GONE : View.VISIBLE);
		remoteViews.setViewVisibility(R.id.pause_button, isPlaying == true ? View.VISIBLE : View.GONE);
		// Radio hides previous and next in both views.
		remoteViews.setViewVisibility(R.id.pre_button, isPlayingRadio() == true ? View.GONE : View.VISIBLE);
		remoteViews.setViewVisibility(R.id.next_button, isPlayingRadio() == true ? View.GONE : View.VISIBLE);
		
		expandedView.setViewVisibility(R.id.play_button_expanded, isPlaying == true ? View.GONE : View.VISIBLE);
		expandedView.setViewVisibility(R.id.pause_button_expanded, isPlaying == true ? View.VISIBLE : View.GONE);
		expandedView.setViewVisibility(R.id.pre_button_expanded, isPlayingRadio() == true ? View.GONE : View.VISIBLE);
		expandedView.setViewVisibility(R.id.next_button_expanded, isPlayingRadio() == true ? View.GONE : View.VISIBLE);

		// Without a bitmap both views show the app logo.
		if (bitmap != null) {
			remoteViews.setImageViewBitmap(R.id.content_image, bitmap);
			expandedView.setImageViewBitmap(R.id.content_image_expanded, bitmap);
		} else {
			remoteViews.setImageViewResource(R.id.content_image, R.drawable.teldetra_logo);
			expandedView.setImageViewResource(R.id.content_image_expanded, R.drawable.teldetra_logo);
		}
		
		// Tapping the notification opens PlayerActivity and clears activities above it;
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for it.
		Intent intent = new Intent(context, PlayerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);		
				
		notification = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.logo_small)
				.setLargeIcon(UiEngine.Bitmaps.APP_ICON)
				.setTicker(!Utilities.isNullString(getCurrentContent().getName())? getCurrentContent().getName() : "Player Starts")
				.setOngoing(true)
				.setContent(remoteViews)
				.setContentIntent(pi)
				.build();
		// Kept in the field as well as returned to the caller.
		this.notification = notification;
		
		// bigContentView exists from Jelly Bean on; older versions show only the collapsed view.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { 
			notification.bigContentView = expandedView;
		}
		
		isPlayerNotificationCancelled = false;		
		return notification;
	}
	
	public void updateNotificationImages(Bitmap bitmap, Context context) {
		Logger.instance().v("PlayerManager-loadimg", "Image Loaded: " + bitmap,false);
		
		// The bitmap is handed to PlayerService as an extra of the update-notification intent
		// rather than applied here.
		Intent intent = createActionIntent(PlayerService.ACTION_UPDATE_NOTIFICATION);
		intent.putExtra("bitmap", bitmap);
		executeAction(intent);
	}
}
