/*
 * Pairs a friend's name with the name of what they played, as two plain strings that start null
 * and are stored by the setters unchanged.
 */
package com.dalrodor.teldetra.android.model;

import java.io.Serializable;

/**
 * A song or radio a friend played lately, for the social feed.
 */
public class SocialInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String friendName;
	private String contentName;

	public String getFriendName() {
		return friendName;
	}

	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}

	/**
	 * Name of the song or radio played.
	 */
	public String getContentName() {
		return contentName;
	}

	public void setContentName(String contentName) {
		this.contentName = contentName;
	}
}
