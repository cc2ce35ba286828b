/*
 * Holds one shared, lazily created instance with the two window lists and the map of ads per
 * window. Setters fill it, and other code reads it through getters. getHomeAdsMap picks the
 * home-screen windows out of the extended list. getAdsCheckSumList reduces a list of ads to their
 * image checksums, keeping their order.
 */
package com.dalrodor.teldetra.android.controller.managers;

import com.dalrodor.teldetra.android.model.MazAdApplicableScreensEnum;
import com.dalrodor.teldetra.android.model.MazAdDTO;
import com.dalrodor.teldetra.android.model.MazAdsBaseWindowDTO;
import com.dalrodor.teldetra.android.model.MazAdsExtendedWindowDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the app's own ads: the ad windows received from the server, and the ads of each window
 * placed on a screen, keyed by getAdsCheckSumMapKey(screen, position).
 */
public class AdsManager {

	/**
	 * Created on the first getInstance call, with no locking.
	 */
	private static AdsManager self;

	/**
	 * The setter replaces this list outright, and the getter returns the held list itself, so
	 * changes a caller makes to it show here.
	 */
	private List<MazAdsBaseWindowDTO> adsBaseWindowDTOList = new ArrayList<MazAdsBaseWindowDTO>();
	/**
	 * Same as the base list: it is replaced by its setter and handed out as the held list, not a
	 * copy.
	 */
	private List<MazAdsExtendedWindowDTO> adsExtendedWindowDTOList = new ArrayList<MazAdsExtendedWindowDTO>();
	/**
	 * Starts empty and has no setter; it is filled only through the map returned by
	 * getAdsCheckSumMap.
	 */
	private HashMap<String, List<MazAdDTO>> adsCheckSumMap = new HashMap<String, List<MazAdDTO>>();

	public static AdsManager getInstance() {
		if (self == null) {
			self = new AdsManager();
		}
		return self;
	}

	private AdsManager() {
	}

	/**
	 * Key of the ads of the window at the given position of a screen, e.g. "HOME_CATEGORIES_2".
	 */
	public static String getAdsCheckSumMapKey(MazAdApplicableScreensEnum screen, int position) {
		// Uses the enum's toString, so a null screen throws NullPointerException.
		return screen.toString() + "_" + position;
	}

	public List<MazAdsBaseWindowDTO> getAdsBaseWindowDTOList() {
		return adsBaseWindowDTOList;
	}

	public void setAdsBaseWindowDTOList(List<MazAdsBaseWindowDTO> adsBaseWindowDTOList) {
		this.adsBaseWindowDTOList = adsBaseWindowDTOList;
	}

	public List<MazAdsExtendedWindowDTO> getAdsExtendedWindowDTOList() {
		return adsExtendedWindowDTOList;
	}

	public void setAdsExtendedWindowDTOList(List<MazAdsExtendedWindowDTO> adsExtendedWindowDTOList) {
		this.adsExtendedWindowDTOList = adsExtendedWindowDTOList;
	}

	/**
	 * The ads of each window, by the window's key.
	 */
	public HashMap<String, List<MazAdDTO>> getAdsCheckSumMap() {
		return adsCheckSumMap;
	}

	/**
	 * The image checksums of the ads, in their order; null for no list.
	 */
	public List<String> getAdsCheckSumList(List<MazAdDTO> ads) {
		// A null input gives null rather than an empty list; an empty input gives an empty list.
		if (ads == null)
			return null;
		List<String> checkSumList = new ArrayList<String>();
		for (MazAdDTO ad : ads) {
			checkSumList.add(ad.getImageChecksum());
		}
		return checkSumList;
	}

	/**
	 * The ad windows of the home screen, by the position of the category they show above.
	 */
	public HashMap<Integer, MazAdsExtendedWindowDTO> getHomeAdsMap() {
		HashMap<Integer, MazAdsExtendedWindowDTO> homeAdsMap = new HashMap<Integer, MazAdsExtendedWindowDTO>();
		for (MazAdsExtendedWindowDTO window : adsExtendedWindowDTOList) {
			if (window.getScreen() == MazAdApplicableScreensEnum.HOME_CATEGORIES) {
				// Windows that share a position overwrite one another. With two home windows at
				// position 2, the one later in the list is kept. The map is built anew on each
				// call, so editing it changes nothing held here.
				homeAdsMap.put(window.getPosition(), window);
			}
		}
		return homeAdsMap;
	}

}
