package com.dalrodor.teldetra.android.controller.player;

import android.media.AudioManager;

/**
 * Registers a RemoteControlClientCompat with the audio manager, so the lock screen shows its
 * controls and metadata.
 */
public class RemoteControlHelper {

	@SuppressWarnings("deprecation")
	public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
		audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
	}
}
