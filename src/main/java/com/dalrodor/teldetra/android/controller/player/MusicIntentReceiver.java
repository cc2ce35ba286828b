/*
 * Turns media-button broadcasts into actions on the shared PlayerManager. Only key-down events are
 * acted on, and only while some content is loaded. The toggle key goes through the same observer
 * the notification's play/pause button uses, while the other keys call PlayerManager directly.
 */
package com.dalrodor.teldetra.android.controller.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Turns the media buttons of headsets and the lock screen into PlayerManager calls.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PlayerManager playerManager = PlayerManager.getInstance();

		// Other broadcast actions reach this receiver but are ignored.
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// Each press sends a down and an up event; only the down one acts, and only on a loaded content.
			if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN || playerManager.getCurrentContent() == null) {
				return;
			}

			// Keys not listed here, such as volume keys, fall out of the switch and do nothing.
			switch (keyEvent.getKeyCode()) {
			// The single button of wired headsets acts the same as the play/pause key.
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				// The notification's play/pause toggle.
				playerManager.playerPlayPauseObserver.onPlayPauseListener();
				break;
			// Unlike the toggle, play and pause act in one direction only: play on a playing song
			// just calls start again.
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				playerManager.start();
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				playerManager.pause();
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				playerManager.playNextContent();
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				playerManager.playPreviousContent();
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				playerManager.stop();
				break;
			}
		}
	}
}
