/*
 * Fans the notification's play/pause broadcast out to every observer registered through the static
 * add method. Registration and delivery share one class-level lock. Delivery works on a copy of
 * the list, so an observer registered or called mid-broadcast never disturbs the loop.
 */
package com.dalrodor.teldetra.android.controller.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the broadcast of the player notification's play and pause buttons (action
 * "com.dalrodor.teldetra.android.controller.managers.PLAY_PAUSE_ITEM") and tells every registered
 * observer. The observers are kept statically, so they can be added before any receiver exists.
 */
public class PausePlayerServiceReceiver extends BroadcastReceiver {

	public interface PlayerPlayPauseObserver {
		public void onPlayPauseListener();
	}

	/**
	 * Only grows: nothing here removes an observer, and one added twice is called twice per
	 * broadcast.
	 */
	private static List<PlayerPlayPauseObserver> observers = new ArrayList<PlayerPlayPauseObserver>();

	public static synchronized void addPlayerPlayPauseObserver(PlayerPlayPauseObserver observer) {
		observers.add(observer);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		List<PlayerPlayPauseObserver> observersToCall;
		// Same lock as the static synchronized add method, so the copy never sees a half-done add.
		synchronized (PausePlayerServiceReceiver.class) {
			observersToCall = new ArrayList<PlayerPlayPauseObserver>(observers);
		}
		// Calls go in registration order; an exception from one observer stops the ones after it.
		for (PlayerPlayPauseObserver observer : observersToCall) {
			observer.onPlayPauseListener();
		}
	}
}
