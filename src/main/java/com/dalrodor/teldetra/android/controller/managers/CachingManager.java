/*
 * Reads and writes each cached object as one Java-serialised file. The public loadObject and
 * saveObject throw their errors, while the private load and save print the error and return null
 * or do nothing. The typed methods pick the folder and file name, then cast what load returns.
 * Freshness is judged by the file's modified time. Browsed contents stay fresh for a fixed number
 * of hours, and collections follow the CollectionCachingInfo's own rule. Downloads and the other
 * files never expire. The instance holds no state; everything lives on disk.
 */
package com.dalrodor.teldetra.android.controller.managers;

import com.dalrodor.teldetra.android.controller.Engine;
import com.dalrodor.teldetra.android.model.AppConfiguration;
import com.dalrodor.teldetra.android.model.Configuration;
import com.dalrodor.teldetra.android.model.DownloadQueueItem;
import com.dalrodor.teldetra.android.model.Notification;
import com.dalrodor.teldetra.android.model.SocialInfo;
import com.dalrodor.teldetra.android.model.robbocon.Collection;
import com.dalrodor.teldetra.android.model.robbocon.CollectionCachingInfo;
import com.dalrodor.teldetra.android.model.robbocon.Content;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's data on the device, each object a Java-serialised file in the data folders of
 * Engine.DataFolder:
 * <ul>
 * <li>CONTENT_CACHE/content_&lt;code&gt;.dat: contents met while browsing, fresh for
 * CONTENT_EXPIRY_HOURS</li>
 * <li>DOWNLOADS/content_&lt;code&gt;.dat: contents of downloaded songs, never expiring;
 * DOWNLOADS/download_list.dat: the download queue</li>
 * <li>COLLECTION_CACHE/&lt;CollectionCachingInfo.getCacheKey()&gt;.dat: collections</li>
 * <li>APP_MISC: app_configuration.dat (local settings), configuration.dat (server
 * configuration), browsing_id.dat, version_code.dat</li>
 * <li>USER_DATA: notifications.dat, unread_notifications.dat, recent_social_activities.dat</li>
 * </ul>
 */
public class CachingManager {

	private static final String CONFIGURATION_FILE = "configuration.dat";
	private static final String VERSION_CODE_FILE = "version_code.dat";
	private static final String APP_CONFIGURATION_FILE = "app_configuration.dat";
	private static final String BROWSING_ID_FILE = "browsing_id.dat";
	private static final String NOTIFICATIONS_FILE = "notifications.dat";
	private static final String UNREAD_NOTIFICATIONS_FILE = "unread_notifications.dat";
	private static final String RECENT_SOCIAL_ACTIVITIES_FILE = "recent_social_activities.dat";
	private static final String DOWNLOAD_LIST_FILE = "download_list.dat";

	/** Hours a content cached while browsing stays fresh. */
	private static final int CONTENT_EXPIRY_HOURS = 24;

	/**
	 * Created on the first getInstance call, with no locking; the instance keeps no fields of its
	 * own.
	 */
	private static CachingManager self;

	public static CachingManager getInstance() {
		if (self == null) {
			self = new CachingManager();
		}
		return self;
	}

	private CachingManager() {
	}

	/**
	 * Read an object written by saveObject.
	 * 
	 * @return the object, or null when the file does not exist.
	 */
	public static Object loadObject(File file) throws IOException, ClassNotFoundException {
		// A missing file is reported as null rather than as an error, so callers cannot tell it
		// apart from a file that holds a serialised null.
		if (!file.exists())
			return null;
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			// A damaged or truncated file makes readObject throw, and a class that cannot be found
			// gives ClassNotFoundException; both reach the caller.
			return in.readObject();
		} finally {
			in.close();
		}
	}

	/**
	 * Write the object to the file, making its folder again when it was deleted (as
	 * UserManager.removeUserAccount does with USER_DATA).
	 */
	public static void saveObject(Serializable object, File file) throws IOException {
		// The files built by this class always name a folder, so getParentFile is not null for
		// them; mkdirs does nothing when the folder already exists.
		file.getParentFile().mkdirs();
		// An existing file is overwritten from its start, not appended to.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		try {
			out.writeObject(object);
		} finally {
			out.close();
		}
	}

	/**
	 * Load the object of a file, or null when it is missing or cannot be read.
	 */
	private static Object load(File file) {
		// Every failure here, including a damaged file or a missing class, becomes null. This
		// means the typed loaders below treat an unreadable file the same as no file.
		try {
			return loadObject(file);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void save(Serializable object, File file) {
		// Only IOException is caught. A failed write is printed and dropped, and the caller
		// carries on without knowing.
		try {
			saveObject(object, file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param isDownloaded
	 *            true for a downloaded song's content (kept until it is removed), false for one
	 *            cached while browsing.
	 */
	private static File getContentFile(String contentCode, boolean isDownloaded) {
		// Downloaded and browsed copies of one code live in different folders, so both can exist
		// at once. For example, code A12 browsed is CONTENT_CACHE/content_A12.dat.
		return new File(isDownloaded ? Engine.DataFolder.DOWNLOADS : Engine.DataFolder.CONTENT_CACHE, "content_"
				+ contentCode + ".dat");
	}

	/**
	 * Whether the content is on the device; one cached while browsing must also be fresh.
	 */
	public boolean isContentCachedAndNotExpired(String contentCode, boolean isDownloaded) {
		File file = getContentFile(contentCode, isDownloaded);
		// A downloaded content counts as fresh whenever it is present. Otherwise its age in
		// milliseconds must be under 24 × 3,600,000 = 86,400,000, computed in long. A file written
		// 23 hours ago (82,800,000) is fresh, and one written 25 hours ago is not.
		return file.exists()
				&& (isDownloaded || System.currentTimeMillis() - file.lastModified() < CONTENT_EXPIRY_HOURS * 60L * 60L * 1000L);
	}

	/**
	 * @return the cached content, or null when none is cached.
	 */
	public Content loadContent(String contentCode, boolean isDownloaded) throws IOException, ClassNotFoundException {
		// Unlike loadCollection, this method throws read errors to the caller instead of turning
		// them into null; only a missing file gives null.
		return (Content) loadObject(getContentFile(contentCode, isDownloaded));
	}

	public void saveContent(Content content, boolean isDownloaded) {
		// The file name comes from the content's own code, so a second save overwrites the same
		// file and refreshes its modified time, which restarts the expiry.
		save(content, getContentFile(content.getCode(), isDownloaded));
	}

	private static File getCollectionFile(CollectionCachingInfo cachingInfo) {
		return new File(Engine.DataFolder.COLLECTION_CACHE, cachingInfo.getCacheKey() + ".dat");
	}

	/**
	 * @return the cached collection, fresh or not, or null.
	 */
	public Collection loadCollection(CollectionCachingInfo cachingInfo) {
		return (Collection) load(getCollectionFile(cachingInfo));
	}

	public boolean isCollectionCachedAndNotExpired(CollectionCachingInfo cachingInfo) {
		File file = getCollectionFile(cachingInfo);
		// The expiry rule belongs to CollectionCachingInfo, which is given the file's modified
		// time in milliseconds.
		return file.exists() && !cachingInfo.isExpired(file.lastModified());
	}

	public void saveCollection(CollectionCachingInfo cachingInfo, Collection collection) {
		save(collection, getCollectionFile(cachingInfo));
	}

	/**
	 * The app's local settings; new default ones while none are saved.
	 */
	public AppConfiguration loadAppConfiguration() {
		AppConfiguration appConfiguration = (AppConfiguration) load(new File(Engine.DataFolder.APP_MISC,
				APP_CONFIGURATION_FILE));
		// The default is not saved, so every load returns a new default until saveAppConfiguration
		// is called.
		return appConfiguration != null ? appConfiguration : new AppConfiguration();
	}

	public void saveAppConfiguration(AppConfiguration appConfiguration) {
		save(appConfiguration, new File(Engine.DataFolder.APP_MISC, APP_CONFIGURATION_FILE));
	}

	/**
	 * The last configuration received from the server, or null.
	 */
	public Configuration loadConfiguration() {
		return (Configuration) load(new File(Engine.DataFolder.APP_MISC, CONFIGURATION_FILE));
	}

	public void saveConfiguration(Configuration configuration) {
		save(configuration, new File(Engine.DataFolder.APP_MISC, CONFIGURATION_FILE));
	}

	public void deleteConfiguration() {
		// The result of delete is ignored, and a file that is already missing is not an error.
		new File(Engine.DataFolder.APP_MISC, CONFIGURATION_FILE).delete();
	}

	/**
	 * The app version whose data the caches hold, or null.
	 */
	public Integer loadVersionCode() {
		return (Integer) load(new File(Engine.DataFolder.APP_MISC, VERSION_CODE_FILE));
	}

	public void saveVersionCode(int versionCode) {
		save(Integer.valueOf(versionCode), new File(Engine.DataFolder.APP_MISC, VERSION_CODE_FILE));
	}

	/**
	 * The id of the catalogue's browse category, or null.
	 */
	public String loadBrowsingId() {
		return (String) load(new File(Engine.DataFolder.APP_MISC, BROWSING_ID_FILE));
	}

	public void saveBrowsingId(String browsingId) {
		save(browsingId, new File(Engine.DataFolder.APP_MISC, BROWSING_ID_FILE));
	}

	public int loadNumberOfUnreadNotifications() {
		Integer number = (Integer) load(new File(Engine.DataFolder.USER_DATA, UNREAD_NOTIFICATIONS_FILE));
		// A missing or unreadable count reads as zero.
		return number != null ? number.intValue() : 0;
	}

	public void saveNumberOfUnreadNotifications(int number) {
		save(Integer.valueOf(number), new File(Engine.DataFolder.USER_DATA, UNREAD_NOTIFICATIONS_FILE));
	}

	/**
	 * @return the saved notifications, or null.
	 */
	@SuppressWarnings("unchecked")
	public List<Notification> loadNotifications() {
		return (List<Notification>) load(new File(Engine.DataFolder.USER_DATA, NOTIFICATIONS_FILE));
	}

	/**
	 * Takes an ArrayList, which is Serializable, while the loader returns the wider List type.
	 */
	public void saveNotifications(ArrayList<Notification> notifications) {
		save(notifications, new File(Engine.DataFolder.USER_DATA, NOTIFICATIONS_FILE));
	}

	/**
	 * @return the saved social feed, or null.
	 */
	@SuppressWarnings("unchecked")
	public List<SocialInfo> loadRecentSocialActivities() {
		return (List<SocialInfo>) load(new File(Engine.DataFolder.USER_DATA, RECENT_SOCIAL_ACTIVITIES_FILE));
	}

	public void saveRecentSocialActivities(ArrayList<SocialInfo> socialActivities) {
		save(socialActivities, new File(Engine.DataFolder.USER_DATA, RECENT_SOCIAL_ACTIVITIES_FILE));
	}

	/**
	 * @return the saved download queue, or null.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<DownloadQueueItem> loadDownloadList() {
		// A missing or unreadable queue gives null, not an empty list.
		return (ArrayList<DownloadQueueItem>) load(new File(Engine.DataFolder.DOWNLOADS, DOWNLOAD_LIST_FILE));
	}

	public void saveDownloadList(ArrayList<DownloadQueueItem> downloadList) {
		save(downloadList, new File(Engine.DataFolder.DOWNLOADS, DOWNLOAD_LIST_FILE));
	}

}
