/*
 * Holds one ad as plain data without checks: both strings start null and each setter stores its
 * argument unchanged, so an ad read before both setters have run has null parts.
 */
package com.dalrodor.teldetra.android.model;

import java.io.Serializable;

/**
 * One ad of an ad window: the checksum of its image file and the link it opens.
 */
public class MazAdDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String imageChecksum;
	private String target;

	/**
	 * Hash of the ad image file, loaded through the file resize service.
	 */
	public String getImageChecksum() {
		return imageChecksum;
	}

	public void setImageChecksum(String imageChecksum) {
		this.imageChecksum = imageChecksum;
	}

	/**
	 * The teldetra:// link opened when the ad is tapped.
	 */
	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
