/*
 * Holds a song's catalogue data as plain fields with no logic. code is the key other classes match
 * on: Playlist compares it as a string, and PlaylistAdapter parses it as a long id. artist, album
 * and fullTrackDistinctType start null until set, so readers check them first.
 */
package com.dalrodor.teldetra.android.model.robbocon;

import java.io.Serializable;

/**
 * A song of the catalogue, known by its code (digits).
 */
public class Content implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Where the full track is streamed and downloaded from.
	 */
	public static class DistinctType implements Serializable {

		private static final long serialVersionUID = 1L;

		private String streamingURL;
		private String downloadURL;

		/**
		 * Null when the track can't be streamed.
		 */
		public String getStreamingURL() {
			return streamingURL;
		}

		public void setStreamingURL(String streamingURL) {
			this.streamingURL = streamingURL;
		}

		public String getDownloadURL() {
			return downloadURL;
		}

		public void setDownloadURL(String downloadURL) {
			this.downloadURL = downloadURL;
		}
	}

	/**
	 * Digits only by the class's contract; PlaylistAdapter.getItemId throws NumberFormatException
	 * for a code that is not a number.
	 */
	private String code;
	private String name;
	private ArtistInfo artist;
	private AlbumInfo album;
	/**
	 * Length of the song in seconds, e.g. 215 for 3:35.
	 */
	private long durationSeconds;
	private String previewUrl;
	private DistinctType fullTrackDistinctType;
	/** set by the player when the song fails to play */
	private String streamingError;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArtistInfo getArtist() {
		return artist;
	}

	public void setArtist(ArtistInfo artist) {
		this.artist = artist;
	}

	public AlbumInfo getAlbum() {
		return album;
	}

	public void setAlbum(AlbumInfo album) {
		this.album = album;
	}

	public long getDurationSeconds() {
		return durationSeconds;
	}

	public void setDurationSeconds(long durationSeconds) {
		this.durationSeconds = durationSeconds;
	}

	/**
	 * Image URL with {width} and {height} placeholders.
	 */
	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	/**
	 * May be null.
	 */
	public DistinctType getFullTrackDistinctType() {
		return fullTrackDistinctType;
	}

	public void setFullTrackDistinctType(DistinctType fullTrackDistinctType) {
		this.fullTrackDistinctType = fullTrackDistinctType;
	}

	public String getStreamingError() {
		return streamingError;
	}

	public void setStreamingError(String streamingError) {
		this.streamingError = streamingError;
	}
}
