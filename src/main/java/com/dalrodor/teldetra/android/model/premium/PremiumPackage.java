/*
 * Couples a PremiumBundle with the state of one subscription. isExpired is its only logic: it
 * compares endDate with the server-corrected time from OperationsManager's singleton.
 */
package com.dalrodor.teldetra.android.model.premium;

import java.io.Serializable;
import java.util.Date;

import com.dalrodor.teldetra.android.controller.managers.OperationsManager;

/**
 * The user's subscription: the bundle taken, when it ends, the downloads left, and whether it
 * was deactivated.
 */
public class PremiumPackage implements Serializable {

	private static final long serialVersionUID = 1L;

	private PremiumBundle bundle;
	private Date endDate;
	/**
	 * The remaining count, kept apart from the bundle's own getNumDownload limit.
	 */
	private int numDownload;
	private boolean deactivated;

	public PremiumBundle getBundle() {
		return bundle;
	}

	public void setBundle(PremiumBundle bundle) {
		this.bundle = bundle;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * Downloads left.
	 */
	public int getNumDownload() {
		return numDownload;
	}

	public void setNumDownload(int numDownload) {
		this.numDownload = numDownload;
	}

	public boolean isDeactivated() {
		return deactivated;
	}

	public void setDeactivated(boolean deactivated) {
		this.deactivated = deactivated;
	}

	/**
	 * True once the end date is reached by the clock corrected to the server time, and when
	 * there is no end date.
	 */
	public boolean isExpired() {
		if (endDate == null) {
			return true;
		}
		// after is strict, so an endDate equal to the corrected current time counts as already
		// expired, while one a second later does not.
		return !endDate.after(OperationsManager.getInstance().getCurrentTimeAccurateWithServer().getTime());
	}
}
