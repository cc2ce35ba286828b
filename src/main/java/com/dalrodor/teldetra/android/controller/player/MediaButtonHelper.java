/*
 * Registers a component through the deprecated AudioManager call, so that media-button events are
 * delivered to it.
 */
package com.dalrodor.teldetra.android.controller.player;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Makes the given receiver (MusicIntentReceiver) the one that gets the media buttons of headsets
 * and the lock screen.
 */
public class MediaButtonHelper {

	/**
	 * A thin pass-through; the deprecation warning of the framework call is silenced here so that
	 * callers stay clean of it.
	 */
	@SuppressWarnings("deprecation")
	public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
		audioManager.registerMediaButtonEventReceiver(receiver);
	}
}
