/*
 * Holds the app's shared static state: the five data folders under the app's files directory, the
 * catalogue's browse category id and a java.util.logging logger. initialize must run before
 * anything reads DataFolder, because its fields stay null until then and clearCatalogueCache would
 * fail on them. validateCachedData compares the version code stored through CachingManager with
 * the build's. On a mismatch it wipes the catalogue caches and the server configuration, then
 * stores the new code. Language changes are applied directly to one context's Resources
 * configuration.
 */
package com.dalrodor.teldetra.android.controller;

import android.content.Context;
import android.content.res.Resources;

import com.talravia.teldetra.android.BuildConfig;
import com.dalrodor.teldetra.android.controller.managers.CachingManager;
import com.dalrodor.teldetra.android.model.AppConfiguration;

import java.io.File;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * The application engine: the data folders of the app, its local settings and language, and the
 * browse category of the catalogue.
 */
public class Engine {

	/**
	 * A java.util.logging logger, separate from the android.util.Log output that LogManager writes
	 * under the same name.
	 */
	public static final Logger LOGGER = Logger.getLogger("Teldetra");

	/**
	 * Id of the catalogue's browse category, sent as catid to the content service. Set through
	 * setRoboconBrowsingCatId.
	 */
	public static String ROBOCON_CAT_ID_BROWSING;

	/**
	 * The folders, under the app's files directory, where the app keeps its data.
	 */
	public static class DataFolder {
		/** The signed-in user's data; deleted on logout. */
		public static File USER_DATA;
		/** Data kept across logouts: app settings, server configuration, ... */
		public static File APP_MISC;
		/** Contents downloaded while browsing; deleted on logout. */
		public static File CONTENT_CACHE;
		/** Collections (category lists, category items); deleted on logout. */
		public static File COLLECTION_CACHE;
		/** The downloaded songs' list and contents. */
		public static File DOWNLOADS;
	}

	/**
	 * Set up the engine; first thing when the app starts, and again after a logout deleted data
	 * folders.
	 */
	public static void initialize(Context context) {
		initializeDataFolders(context);
	}

	/**
	 * Create the data folders that do not exist.
	 */
	public static void initializeDataFolders(Context context) {
		// Each folder sits directly under getFilesDir(). Calling this again keeps existing folders
		// and their files and only recreates the ones that are gone.
		File filesDir = context.getFilesDir();
		DataFolder.USER_DATA = createFolder(filesDir, "user_data");
		DataFolder.APP_MISC = createFolder(filesDir, "app_misc");
		DataFolder.CONTENT_CACHE = createFolder(filesDir, "content_cache");
		DataFolder.COLLECTION_CACHE = createFolder(filesDir, "collection_cache");
		DataFolder.DOWNLOADS = createFolder(filesDir, "downloads");
	}

	/**
	 * mkdirs returns false both when the folder already exists and when it cannot be made. The
	 * result is ignored, so the File is returned either way and any failure only shows when the
	 * folder is used.
	 */
	private static File createFolder(File parent, String name) {
		File folder = new File(parent, name);
		folder.mkdirs();
		return folder;
	}

	/**
	 * Drop the cached contents, collections and server configuration when they were written by
	 * another version of the app.
	 */
	public static void validateCachedData(Context context) {
		CachingManager cachingManager = CachingManager.getInstance();
		Integer cachedVersionCode = cachingManager.loadVersionCode();
		// A null code means none has been saved yet, as on a first start, and counts as a
		// mismatch. For example, a stored 41 with a build of 42 clears the caches.
		if (cachedVersionCode == null || cachedVersionCode.intValue() != BuildConfig.VERSION_CODE) {
			clearCatalogueCache(context);
			cachingManager.deleteConfiguration();
			// Saved last, so if clearing throws, the old code stays and the next call clears
			// again.
			cachingManager.saveVersionCode(BuildConfig.VERSION_CODE);
		}
	}

	/**
	 * Delete the cached contents and collections, and make their folders again, empty.
	 */
	public static void clearCatalogueCache(Context context) {
		// DataFolder must already be set. Only these two folders are deleted;
		// initializeDataFolders then recreates them empty and leaves the other three as they are.
		deleteFileRecursive(DataFolder.CONTENT_CACHE);
		deleteFileRecursive(DataFolder.COLLECTION_CACHE);
		initializeDataFolders(context);
	}

	/**
	 * The app's local settings (never null).
	 */
	public static AppConfiguration getAppConfiguration() {
		return CachingManager.getInstance().loadAppConfiguration();
	}

	/**
	 * Show the given context's texts in the given language ("ar", "en", ...).
	 */
	@SuppressWarnings("deprecation")
	public static void setApplicationLanguage(Context context, String language) {
		Resources resources = context.getResources();
		// Works on a copy of the current configuration, so only the locale differs in what is
		// applied.
		android.content.res.Configuration configuration = new android.content.res.Configuration(
				resources.getConfiguration());
		// Built from a language alone, with no country or variant.
		configuration.setLocale(new Locale(language));
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	public static void setRoboconBrowsingCatId(String catId) {
		// A plain static write; readers see null until this is called.
		ROBOCON_CAT_ID_BROWSING = catId;
	}

	/**
	 * Delete the file, or the folder with all it holds.
	 */
	public static void deleteFileRecursive(File file) {
		// listFiles returns null for a plain file or an unreadable folder, so those go straight to
		// delete.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFileRecursive(child);
			}
		}
		// Children are deleted first because File.delete fails on a folder that is not empty. Its
		// false result is ignored, so anything left undeleted stays without notice.
		file.delete();
	}

}
