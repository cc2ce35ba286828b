/*
 * Fans the notification's next-button broadcast out to every observer registered through the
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
 * Receives the broadcast of the player notification's next button (action
 * "com.dalrodor.teldetra.android.controller.managers.PLAY_NEXT_ITEM") and tells every registered
 * observer. The observers are kept statically, so they can be added before any receiver exists.
 */
public class NextPlayerServiceReceiver extends BroadcastReceiver {

	public interface PlayerPlayNextObserver {
		public void onPlayNextListener();
	}

	/**
	 * Only grows: nothing here removes an observer, and one added twice is called twice per
	 * broadcast.
	 */
	private static List<PlayerPlayNextObserver> observers = new ArrayList<PlayerPlayNextObserver>();

	public static synchronized void addPlayerPlayNextObserver(PlayerPlayNextObserver observer) {
		observers.add(observer);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		List<PlayerPlayNextObserver> observersToCall;
		// Same lock as the static synchronized add method, so the copy never sees a half-done add.
		synchronized (NextPlayerServiceReceiver.class) {
			observersToCall = new ArrayList<PlayerPlayNextObserver>(observers);
		}
		// Calls go in registration order; an exception from one observer stops the ones after it.
		for (PlayerPlayNextObserver observer : observersToCall) {
			observer.onPlayNextListener();
		}
	}
}
