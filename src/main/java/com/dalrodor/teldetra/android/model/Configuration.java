/*
 * The server's startup configuration as one serializable object. It holds the ad kind, the app
 * client, the downloads and premium switches and the banner image hash, plus an optional operator
 * Service with its two booleans and localized properties. Every field is plain data with getters
 * and setters; nothing is derived or checked. The service field stays public, unlike the others.
 */
package com.dalrodor.teldetra.android.model;

import java.io.Serializable;
import java.util.ArrayList;

import com.dalrodor.teldetra.android.controller.apps.AppClient;
import com.dalrodor.teldetra.android.model.premium.LangProperty;

/**
 * The system configuration the server sends at startup: client, ads, premium and downloads
 * switches, and the operator service.
 */
public class Configuration implements Serializable {

	/**
	 * Kept fixed so that a cached copy still reads back; the nested Service needs its own, since
	 * it is serialized as well.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Kind of ads shown on the home screen.
	 */
	public static enum AdsType {
		/**
		 * Names are fixed once in use: any code that maps them by name would break on a rename.
		 */
		INTERNAL_ADS,
		GOOGLE_ADS,
		BANNER
	}

	/**
	 * The operator service the app runs for, with its localized properties.
	 */
	public static class Service implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Two separate flags, so both, either or neither can be set; the defaults are false.
		 */
		private boolean wind;
		private boolean algeria;
		/**
		 * Null until set; callers must check before iterating it.
		 */
		private ArrayList<LangProperty> langProperties;

		public boolean isWind() {
			return wind;
		}

		public void setWind(boolean wind) {
			this.wind = wind;
		}

		public boolean isAlgeria() {
			return algeria;
		}

		public void setAlgeria(boolean algeria) {
			this.algeria = algeria;
		}

		public ArrayList<LangProperty> getLangProperties() {
			return langProperties;
		}

		public void setLangProperties(ArrayList<LangProperty> langProperties) {
			this.langProperties = langProperties;
		}
	}

	/** May be null when the server names no service. */
	public Service service;

	/**
	 * The fields below default to null or false until the parsed configuration sets them.
	 */
	private AdsType adsType;
	private AppClient appClient;
	private boolean downloadsEnabled;
	private boolean premiumServiceEnabled;
	private String bannerImage;

	/**
	 * May be null.
	 */
	public AdsType getAdsType() {
		return adsType;
	}

	public void setAdsType(AdsType adsType) {
		this.adsType = adsType;
	}

	public AppClient getAppClient() {
		return appClient;
	}

	public void setAppClient(AppClient appClient) {
		this.appClient = appClient;
	}

	/**
	 * False until set, so a configuration that never sets it leaves downloads off.
	 */
	public boolean isDownloadsEnabled() {
		return downloadsEnabled;
	}

	public void setDownloadsEnabled(boolean downloadsEnabled) {
		this.downloadsEnabled = downloadsEnabled;
	}

	/**
	 * False by default in the same way as downloads.
	 */
	public boolean isPremiumServiceEnabled() {
		return premiumServiceEnabled;
	}

	public void setPremiumServiceEnabled(boolean premiumServiceEnabled) {
		this.premiumServiceEnabled = premiumServiceEnabled;
	}

	/**
	 * File hash of the home banner image; may be null when there is no banner.
	 */
	public String getBannerImage() {
		return bannerImage;
	}

	public void setBannerImage(String bannerImage) {
		this.bannerImage = bannerImage;
	}
}
