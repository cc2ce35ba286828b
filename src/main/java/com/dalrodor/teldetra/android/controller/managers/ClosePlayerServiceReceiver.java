/*
 * Fans the notification's close-button broadcast out to every observer registered through the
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
 * Receives the broadcast of the player notification's close button (action
 * "com.dalrodor.teldetra.android.controller.managers.PLAY_CLOSE") and tells every registered
 * observer. The observers are kept statically, so they can be added before any receiver exists.
 */
public class ClosePlayerServiceReceiver extends BroadcastReceiver {

	/**
	 * Implemented by whoever must react to the close button; called on the thread that runs
	 * onReceive.
	 */
	public interface PlayerCloseObserver {
		public void onPlayCloseListener();
	}

	/**
	 * Only grows: nothing here removes an observer, and one added twice is called twice per
	 * broadcast.
	 */
	private static List<PlayerCloseObserver> observers = new ArrayList<PlayerCloseObserver>();

	public static synchronized void addPlayerCloseObserver(PlayerCloseObserver observer) {
		observers.add(observer);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		List<PlayerCloseObserver> observersToCall;
		// Same lock as the static synchronized add method, so the copy never sees a half-done add.
		synchronized (ClosePlayerServiceReceiver.class) {
			observersToCall = new ArrayList<PlayerCloseObserver>(observers);
		}
		// Calls go in registration order; an exception from one observer stops the ones after it.
		for (PlayerCloseObserver observer : observersToCall) {
			observer.onPlayCloseListener();
		}
	}
}
