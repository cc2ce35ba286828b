/*
 * Fans the notification's previous-button broadcast out to every observer registered through the
 * static add method. Registration and delivery share one class-level lock. Delivery works on a
 * copy of the list, so an observer registered or called mid-broadcast never disturbs the loop.
 */
package com.dalrodor.teldetra.android.controller.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the broadcast of the player notification's previous button (action
 * "com.dalrodor.teldetra.android.controller.managers.PLAY_PREVIOUS_ITEM") and tells every registered
 * observer. The observers are kept statically, so they can be added before any receiver exists.
 */
public class PreviousPlayerServiceRecevier extends BroadcastReceiver {

	public interface PlayerPlayPreviousObserver {
		public void onPlayPreviousListener();
	}

	/**
	 * Only grows: nothing here removes an observer, and one added twice is called twice per
	 * broadcast.
	 */
	private static List<PlayerPlayPreviousObserver> observers = new ArrayList<PlayerPlayPreviousObserver>();

	public static synchronized void addPlayerPlayPreviousObserver(PlayerPlayPreviousObserver observer) {
		observers.add(observer);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		List<PlayerPlayPreviousObserver> observersToCall;
		// Same lock as the static synchronized add method, so the copy never sees a half-done add.
		synchronized (PreviousPlayerServiceRecevier.class) {
			observersToCall = new ArrayList<PlayerPlayPreviousObserver>(observers);
		}
		// Calls go in registration order; an exception from one observer stops the ones after it.
		for (PlayerPlayPreviousObserver observer : observersToCall) {
			observer.onPlayPreviousListener();
		}
	}
}
