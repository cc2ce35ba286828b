/*
 * Plays one audio stream at a time in a started service, driven by intents that ask it to play,
 * pause, resume, stop, seek or refresh the notification. onStartCommand queues each intent to a
 * private HandlerThread, so onHandleIntent and the playback steps run there one at a time, in
 * arrival order. A play request builds a fresh MediaPlayer, registers media-button and lock-screen
 * controls, goes foreground, takes the Wi-Fi lock and prepares asynchronously. onPrepared then
 * asks for audio focus and hands the player to PlayerManager, which also receives focus-driven
 * pauses and restarts, completions and errors.
 */
package com.dalrodor.teldetra.android.controller.player;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.dalrodor.teldetra.android.controller.Engine;
import com.dalrodor.teldetra.android.controller.LogManager;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.robbocon.Content;

import net.cysalix.android.common.helper.Logger;

/**
 * Service handling current running audio stream playing
 *
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	/**
	 * Static so getCurrentPosition can read it without the service; onHandleIntent replaces or
	 * clears it on the handler thread, while other code here only reads it.
	 */
	private static MediaPlayer mMediaPlayer;
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	/**
	 * Set when a focus loss paused playback that was playing or buffering; while set, pause keeps
	 * audio focus and a later focus gain restarts playback. Stop, error and destroy clear it.
	 */
	private boolean isWaitingForAudioFocus;
	private AudioManager mAudioManager;
	private WifiManager.WifiLock mWifiLock;
    /**
     * Name and URL of the last play request, in the form Name[...]URL[...], passed to
     * PlayerManager with each player error.
     */
    private String lastPlayedTrackInfo;
	private PlayerManager playerManager = PlayerManager.getInstance();
	
	public static final String ACTION_START = "start";
	public static final String ACTION_PAUSE = "pause";
	public static final String ACTION_STOP = "stop";
	public static final String ACTION_RESUME = "resume";
	public static final String ACTION_SEEK = "seek";
	public static final String ACTION_UPDATE_NOTIFICATION = "updateNotif";
	
	public static final String KEY_STRING_NAME = "name";
	public static final String KEY_STRING_URL = "url";
	public static final String KEY_INT_SEEK_POSITION = "position";

	ComponentName mMediaButtonReceiverComponent;
	RemoteControlClientCompat mRemoteControlClientCompat;

	/**
	 * Runs each queued intent on the service's own looper, off the main thread.
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			onHandleIntent((Intent)msg.obj);
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);

		mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifi_lock_teldetra_player");
		// Not reference counted, so one release drops the lock however many times play or resume
		// acquired it.
		mWifiLock.setReferenceCounted(false);


		HandlerThread thread = new HandlerThread("Service[Mazike Player Service]");
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

        // The same component is registered for media-button events and targeted by the lock-screen
        // PendingIntent.
        mMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);


	}

	/**
	 * Other actions are ignored. A seek without a position goes to 0, and a notification refresh
	 * passes the optional "bitmap" extra, which may be null.
	 */
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if(action.equals(ACTION_START)){
				String streamURL = intent.getStringExtra(KEY_STRING_URL);
				String songName = intent.getStringExtra(KEY_STRING_NAME);
				play(songName, streamURL);
		}
		else if(action.equals(ACTION_PAUSE))
		{
			pause();
		}
		else if(action.equals(ACTION_STOP))
		{
			stop();
		}
		else if(action.equals(ACTION_RESUME))
		{
			resume();
		}
		else if (action.equals(ACTION_SEEK)){
			int seekPosition = intent.getIntExtra(KEY_INT_SEEK_POSITION, 0);
			seek(seekPosition);
		}
		else if (action.equals(ACTION_UPDATE_NOTIFICATION)){
			Bitmap bitmap = intent.getParcelableExtra("bitmap");
			makeServiceForeground(bitmap);
		}


	}

    private void play(String songName, String url) {
		if (url!=null) {
			try {
				// Releases any previous player first, so a new play request always replaces the
				// current stream.
				initMediaPlayer();
                MediaButtonHelper.registerMediaButtonEventReceiverCompat(mAudioManager,mMediaButtonReceiverComponent);
                showPlayerOnLockScreen();
                makeServiceForeground();
				mWifiLock.acquire();
                lastPlayedTrackInfo = "Name[" + songName +"]URL[" +url+"]";
				mMediaPlayer.setDataSource(url);
				// Playback begins in onPrepared, which also asks for audio focus; errors thrown
				// while starting take the player's error path.
				mMediaPlayer.prepareAsync();
                // The lock-screen state shows playing as soon as preparation starts, before any
                // audio is heard.
                if(mRemoteControlClientCompat!=null) {
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    Logger.instance().v("Player-Service-Lock","Show On Lock screen - PLAYING",false);
                }
			} catch (Throwable t) {
				t.printStackTrace();
				// Told as a player error, on the main thread, where the player's screens run.
				final MediaPlayer failedPlayer = mMediaPlayer;
				// The player is captured before posting because a later play can replace the
				// field; it is null if creating the player itself threw.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						onError(failedPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
					}
				});
			}
		}
	}
    /**
     * Does nothing on BB10, and below KitKat or with no current content it only logs. The remote
     * control client is created once and reused for later tracks, with only its state, buttons and
     * metadata refreshed.
     */
    public void showPlayerOnLockScreen(){
        if (Consts.OS_TARGET == Consts.TargetOS.BB10){
            return;
        }
        Content contentTrack = PlayerManager.getInstance().getCurrentContent();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && contentTrack != null)
        {
            if(mRemoteControlClientCompat== null) {
                Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                buttonIntent.setComponent(mMediaButtonReceiverComponent);

                mRemoteControlClientCompat = new RemoteControlClientCompat(PendingIntent.getBroadcast(this, 0, buttonIntent, 0));
                RemoteControlHelper.registerRemoteControlClient(mAudioManager,mRemoteControlClientCompat);
            }

            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            // All five transport buttons start enabled; for live radio next and previous are
            // cleared, leaving play, pause and stop.
            int flags = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                    | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP
                    | RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
            if (playerManager.isPlayingRadio()) {
                // Limit the actions in case of playing live radio
                flags &= ~(RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
            }
            mRemoteControlClientCompat.setTransportControlFlags(flags);

            RemoteControlClientCompat.MetadataEditorCompat metaEditor = mRemoteControlClientCompat.editMetadata(true);
            metaEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, contentTrack.getArtist().getName());
            metaEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, contentTrack.getAlbum().getName());
            metaEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, contentTrack.getName());
            // The key expects milliseconds, so a 215-second track gives 215000.
            metaEditor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, contentTrack.getDurationSeconds() * 1000);
            metaEditor.apply();
            Logger.instance().v("Player-Service-Lock","Show On Lock screen",false);
        }else {
            Logger.instance().v("Player-Service-Lock","OS: "+Build.VERSION.SDK_INT +" , Content: "+ contentTrack,false);
        }
    }

	/**
	 * Expects a player from an earlier play; focus and the Wi-Fi lock are taken again because
	 * pause may have given them up.
	 */
	private void resume() {
		requestAudioFocus();
		mWifiLock.acquire();
		mMediaPlayer.start();
        if (mRemoteControlClientCompat != null) {
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            Logger.instance().v("Player-Service-Lock","Show On Lock screen - RESUME",false);
        }

		makeServiceForeground();
	}

	private void pause() {
		mWifiLock.release();
		mMediaPlayer.pause();
		// Focus is kept while waiting for it to return, because abandoning it would stop the later
		// focus gain from reaching onAudioFocusChange.
		if(!isWaitingForAudioFocus)
			releaseAudioFocus();

        if (mRemoteControlClientCompat != null) {
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            Logger.instance().v("Player-Service-Lock","Show On Lock screen - PAUSED",false);
        }

		makeServiceForeground();
	}

	/**
	 * Ignored unless the player is playing, so a seek while paused or still preparing is dropped.
	 */
	private void seek(int seekPosition)
	{
		if(mMediaPlayer!= null && mMediaPlayer.isPlaying()){
			mMediaPlayer.seekTo(seekPosition);
		}
	}

	private void stop() {
		// Cleared first so a focus gain arriving after stop cannot restart playback.
		isWaitingForAudioFocus = false;
		stopMediaPlayer();
		stopForeground(true);
		mWifiLock.release();
		releaseAudioFocus();

        if (mRemoteControlClientCompat != null) {
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
            Logger.instance().v("Player-Service-Lock", "Show On Lock screen - STOPPED",false);
        }
	}

	/**
	 * Errors from stop or reset are swallowed, but release and clearing the field always run, so
	 * no player survives this call.
	 */
	private void stopMediaPlayer() {
		if (mMediaPlayer != null) {
			try {
				if (mMediaPlayer.isPlaying()){
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();

			} catch (Exception e) {
				// the player is released below in any case
			}
			finally{
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}

	private void initMediaPlayer() {
		stopMediaPlayer();

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		// Info and seek-complete events go straight to PlayerManager, while prepared, completion
		// and error events pass through this service first.
		mMediaPlayer.setOnInfoListener(playerManager);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnSeekCompleteListener(playerManager);
		// The partial wake lock keeps the CPU running during playback with the screen off,
		// alongside the Wi-Fi lock for the stream.
		mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
	}

	/**
	 * Retrieves the current playback position of the media file
	 * @return int value representing the milliseconds of the current playback position
	 */
	public static int getCurrentPosition() {
		// Read once: the service thread may release and clear the player meanwhile.
		MediaPlayer mediaPlayer = mMediaPlayer;
		try {
			// Returns 0 when no player exists or the player is in a state where its position
			// cannot be read.
			return mediaPlayer != null ?  mediaPlayer.getCurrentPosition(): 0;
		} catch (IllegalStateException e) {
			return 0;
		}
	}

	void makeServiceForeground() {
		makeServiceForeground(null);
	}

	/**
	 * Does nothing on BB10. Each call reuses the same notification id, so the shown notification
	 * is replaced with a freshly built one; the no-argument overload passes a null bitmap.
	 */
	void makeServiceForeground(Bitmap bitmap) {
        if (Consts.OS_TARGET == Consts.TargetOS.BB10){
            return;
        }
		Logger.instance().v("PlayerService", "makeServiceForeground bitmap: "+bitmap, false);
		startForeground(PlayerManager.NOTIFICATION_PLAYER_ID, playerManager.getForegroundNotification(getApplicationContext(), bitmap));
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// detect possible audio focus changes and handle each scenario
		switch (focusChange) {
		// Example: a loss while PLAYING pauses through PlayerManager and sets the waiting flag,
		// and a later gain with a player present calls PlayerManager.start and clears it. A loss
		// while paused leaves the flag unset, so the gain starts nothing.
		case AudioManager.AUDIOFOCUS_GAIN:
			Engine.LOGGER.info("Player Service gain audio focus");
			if(isWaitingForAudioFocus && mMediaPlayer != null){
				playerManager.start(); // start playing

			}
			isWaitingForAudioFocus = false;
			break;

		case AudioManager.AUDIOFOCUS_LOSS:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			Engine.LOGGER.info("Player Service loss audio focus");

			if(playerManager.getState() == PlayerManager.PlayerState.PLAYING || playerManager.getState() == PlayerManager.PlayerState.BUFFERING ){
				playerManager.pause(); // stop playing
				isWaitingForAudioFocus = true;
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			if(playerManager.getState() == PlayerManager.PlayerState.PLAYING){
				// don't do anything, just keep playing
			}
			break;

		}

		// Ensure ongoing notification is visible to user, with correct state (play or pause)
		makeServiceForeground();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * A null intent, which a sticky restart can deliver, is dropped.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		if(intent != null){
			Message msg = mServiceHandler.obtainMessage();
			msg.arg1 = startId;
			msg.obj = intent;
			mServiceHandler.sendMessage(msg);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId); // same implementation
		// START_STICKY asks the system to recreate the service after it is killed, calling here
		// again with a null intent.
		return START_STICKY;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Focus is asked for first, and PlayerManager is called even when focus is denied;
		// requestAudioFocus only logs that case.
		requestAudioFocus();
		playerManager.onPrepared(mp);
	}

	private boolean requestAudioFocus() {
		int res = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);

		if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			LogManager.warning("starting music playing without audio focus granted");
			return false;
		}
		return true;
	}

	private void releaseAudioFocus() {
		mAudioManager.abandonAudioFocus(this);
	}

	/**
	 * The return value comes from PlayerManager; when it is false, MediaPlayer treats the error as
	 * unhandled and also calls onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		isWaitingForAudioFocus = false;
		mWifiLock.release();
		return playerManager.onError(mp, what, extra, lastPlayedTrackInfo);
	}

    @Override
    public void onCompletion(MediaPlayer mp) {
        mWifiLock.release();
        playerManager.onCompletion();
    }

    @Override
	public void onDestroy(){
		// Quitting the looper drops intents still queued but not yet handled.
		isWaitingForAudioFocus = false;
		mServiceLooper.quit();
		mWifiLock.release();
	}
}
