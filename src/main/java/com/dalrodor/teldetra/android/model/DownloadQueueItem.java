/*
 * Serializable record of one queued download: its content code, download id, status and the local
 * file path.
 */
package com.dalrodor.teldetra.android.model;

import java.io.Serializable;

/**
 * One song handed to the download manager: its content code, the download id, its status and
 * the local file once downloaded.
 */
public class DownloadQueueItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Names are lower case; they are used as written wherever the status is stored or compared by
	 * name.
	 */
	public static enum DownloadStatus {
		downloading,
		downloaded,
		failedDownload
	}

	private String contentCode;
	/**
	 * Zero until an id is set.
	 */
	private long downloadId;
	private DownloadStatus downloadStatus;
	/**
	 * Null until the song has been downloaded.
	 */
	private String filePath;

	public String getContentCode() {
		return contentCode;
	}

	public void setContentCode(String contentCode) {
		this.contentCode = contentCode;
	}

	public long getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public DownloadStatus getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(DownloadStatus downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
