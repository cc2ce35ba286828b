/*
 * Wraps the framework RemoteControlClient that drives the lock-screen controls. The constructor
 * ties the client to the pending intent its buttons fire. State and flag setters pass straight
 * through. Metadata changes go through a wrapped editor that must be applied before anything
 * shows. RemoteControlHelper registers the inner client with the audio manager.
 */
package com.dalrodor.teldetra.android.controller.player;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * The lock-screen controls of PlayerService, over the framework's RemoteControlClient: the
 * playback state (RemoteControlClient.PLAYSTATE_*), the buttons shown
 * (RemoteControlClient.FLAG_KEY_MEDIA_*) and the metadata of the playing content.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {

	/**
	 * Created once in the constructor and never replaced, so every setter acts on the same
	 * registered client.
	 */
	private RemoteControlClient remoteControlClient;

	/**
	 * mediaButtonIntent is the broadcast the lock-screen buttons send (to MusicIntentReceiver).
	 */
	public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
		remoteControlClient = new RemoteControlClient(mediaButtonIntent);
	}

	/**
	 * Package-private so that only code in this package, such as RemoteControlHelper, reaches the
	 * framework object.
	 */
	RemoteControlClient getActualRemoteControlClient() {
		return remoteControlClient;
	}

	public void setPlaybackState(int state) {
		remoteControlClient.setPlaybackState(state);
	}

	/**
	 * Flags are combined with bitwise OR, e.g. play-pause plus next.
	 */
	public void setTransportControlFlags(int transportControlFlags) {
		remoteControlClient.setTransportControlFlags(transportControlFlags);
	}

	/**
	 * startEmpty true drops the metadata shown so far. Nothing changes until apply().
	 */
	public MetadataEditorCompat editMetadata(boolean startEmpty) {
		// Each call returns a new editor, so changes made on separate editors are not merged
		// before apply().
		return new MetadataEditorCompat(remoteControlClient.editMetadata(startEmpty));
	}

	/**
	 * Keys are the MediaMetadataRetriever.METADATA_KEY_* values.
	 */
	public static class MetadataEditorCompat {

		/**
		 * Every put below only records its value in this editor; nothing is shown until apply().
		 */
		private RemoteControlClient.MetadataEditor metadataEditor;

		MetadataEditorCompat(RemoteControlClient.MetadataEditor metadataEditor) {
			this.metadataEditor = metadataEditor;
		}

		public void putString(int key, String value) {
			metadataEditor.putString(key, value);
		}

		public void putLong(int key, long value) {
			metadataEditor.putLong(key, value);
		}

		public void apply() {
			metadataEditor.apply();
		}
	}
}
