/*
 * Keeps the signed-in user's state as one lazily created instance: the cached profile, terms,
 * playlists with a separate favorite, notifications, the recent social feed, and a download queue
 * held both as a list and as a map keyed by content code. A download goes through a chain of
 * calls. downloadContent checks the queue and the package, the confirm dialog starts a check
 * operation, handleRequestFinished receives its result and calls doDownloadContent, and that
 * method enqueues the file with the system DownloadManager and registers one receiver that records
 * completion. Silent login sends the stored credentials through an authentication operation whose
 * result also arrives in handleRequestFinished, which updates the static flags and, on an HTTP
 * error, logs out and opens the login screen. The list, the map and the cached download list are
 * changed together by helper methods so the three stay in step.
 */
package com.dalrodor.teldetra.android.controller.managers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.Engine;
import com.dalrodor.teldetra.android.controller.LogManager;
import com.dalrodor.teldetra.android.controller.backend.AuthenticateUserOperation;
import com.dalrodor.teldetra.android.controller.backend.premium.CheckDownloadSongOperation;
import com.dalrodor.teldetra.android.controller.backend.socialOperations.FindRecentPlayItemOperation;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.DownloadQueueItem;
import com.dalrodor.teldetra.android.model.GuideScreens;
import com.dalrodor.teldetra.android.model.Notification;
import com.dalrodor.teldetra.android.model.PaginationResult;
import com.dalrodor.teldetra.android.model.Playlist;
import com.dalrodor.teldetra.android.model.SocialInfo;
import com.dalrodor.teldetra.android.model.TermsAndConditions;
import com.dalrodor.teldetra.android.model.User;
import com.dalrodor.teldetra.android.model.log.LogMessage;
import com.dalrodor.teldetra.android.model.premium.PremiumPackage;
import com.dalrodor.teldetra.android.model.robbocon.Content;
import com.dalrodor.teldetra.android.view.LoginOptionsActivity;
import com.dalrodor.teldetra.android.view.TeldetraBaseActivity;
import com.dalrodor.teldetra.android.view.PremiumBundlesActivity;
import com.facebook.Session;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestHandler;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;
import net.cysalix.android.common.view.CTApplication;

/**
 * Observes the backend operations it starts; every result comes back through
 * handleRequestFinished, which picks its branch by the request id the operation was created with.
 */
public class UserManager implements RequestObserver {

	/**
	 * The single instance; getInstance creates it on first use and returns it on every later call.
	 */
	private static UserManager self;

	/**
	 * Null means no account. The constructor loads it from user_profile.dat, saveUserAccount
	 * replaces it and removeUserAccount clears it.
	 */
	private User user;
	/**
	 * Loaded from disk on the first getTermsAndConditions call when null; saveTermsAndConditions
	 * sets it and writes it.
	 */
	private TermsAndConditions termsAndConditions;
	/**
	 * The favorite playlist is held apart from the playlists list; setUserPlaylists moves it out
	 * of that list.
	 */
	private Playlist favoritePlaylist;
	/**
	 * Kept sorted by lower-cased name by addCreatedPlaylist and setUserPlaylists, but
	 * saveUpdatedPlaylist replaces entries in place without sorting again.
	 */
	private List<Playlist> playlists;
	/**
	 * The list that is saved to the cache; it holds the same item objects as the map below.
	 */
	private ArrayList<DownloadQueueItem> downloadQueueItemList;
	/**
	 * Lookup by content code into the same items as the list; the constructor rebuilds it from the
	 * loaded list.
	 */
	private HashMap<String, DownloadQueueItem> downloadQueueItemMap;
	/** Told of the download clicks and completions, from the first download on. */
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Newest first; addToNotificationList caps it at NOTIFICATION_LIST_MAX_SIZE by dropping the
	 * last entry.
	 */
	private List<Notification> notificationList;
	private final int NOTIFICATION_LIST_MAX_SIZE = 30;
	/**
	 * Starts at 0 in memory on each construction; only the setter writes it to the cache.
	 */
	private int numberOfUnreadNotifications;
	/**
	 * Integer ids of the two silent-login operations, matched against the request id in
	 * handleRequestFinished.
	 */
	private static final int REQUEST_ID_SILENT_LOGIN      = 210;
	private static final int REQUEST_ID_SILENT_LOGIN_FB = 220;

	/**
	 * String ids of the social-feed and download-check operations, passed to those operations and
	 * matched in handleRequestFinished.
	 */
	public static String REQUEST_ID_HOME_SOCIAL_FEED      = "UpdateRecentSocialFeed";
	public static String REQUEST_ID_CHECK_DOWNLOAD      = "CheckSongDownload";
	/**
	 * Shared static login state: doSilentLogin sets all three when it starts a request,
	 * handleRequestFinished clears the in-progress flag and sets success, and resetSilentLogin
	 * clears them all.
	 */
	public static boolean isSilentLoginCalled             = false;
	public static boolean isSilentLoginSucceeded          = false;
	public static boolean isSilentLoginInProgress          = false;

	/**
	 * Remembers the flag given to the latest doSilentLogin, so the login response knows whether to
	 * call handleShouldSubscribe.
	 */
	private boolean handleShouldSubscribeResponse = false;

	public static String ENRICHMENT_EMAIL_BODY	= "";
	public static String GOLDEN_LOGS 			= "";
	public static String msisdnEnrich = null;

	/**
	 * Built with Arrays.asList, so its size is fixed: adding or removing elements throws, while
	 * set still works.
	 */
	public static List<String> FB_PERMISSIONS_LIST = Arrays.asList("public_profile", "user_friends", "email");

	/**
	 * Orders playlists by name, ignoring case through lower-casing in the default locale; for
	 * example "apple" sorts before "Banana" because "apple" compares before "banana". Names must
	 * be non-null.
	 */
	private static final Comparator<Playlist> COMPARATOR_PLAYLIST = new Comparator<Playlist>(){
	
			public int compare(Playlist object1, Playlist object2) {
			
				return object1.getName().toLowerCase(Locale.getDefault()).compareTo(object2.getName().toLowerCase(Locale.getDefault()));
				
			}
		
	};

	/**
	 * Set by downloadContent and read when the download check returns. A second downloadContent
	 * call before that response replaces both values, so the response acts on the latest content
	 * and activity.
	 */
	private Content contentToDownload = null;
	private TeldetraBaseActivity activityDownloadContent = null;
	/**
	 * Recent social feed, loaded from the cache at construction and replaced only by a non-empty
	 * server result.
	 */
	private List<SocialInfo> mListRecentSocialActivities;
	/**
	 * Non-null while a feed request is in flight; updateRecentSocialFeed starts no new request
	 * until handleRequestFinished sets it back to null.
	 */
	private FindRecentPlayItemOperation mOperationUpdateRecentSocialFeedActivities;

	/**
	 * True only when a user exists and is not flagged to subscribe; false when there is no user.
	 */
	public boolean isForceAssignBundle()
	{
		return user != null && !user.isShouldSubscribe();
	}

	public static void sendEnrichmentEmail(String enrichBody, Activity activity) {
		// No-op: sending enrichment logs by e-mail is disabled.
	}

	public static void sendWindGoldenLogsEmail(String enrichBody, Activity activity) {
		// No-op: sending golden logs by e-mail is disabled.
	}


	/**
	 * Builds a send intent with the message/rfc822 type so the chooser offers mail apps. NEW_TASK
	 * lets the chooser start from any activity. Any exception from starting it is printed and
	 * swallowed.
	 */
	public static void sendLogsEmail(String enrichBody,String subject, Activity activity) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"logs.one@mail.example","logs.two@mail.example"});
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, enrichBody);
		try {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Prefers the value held here when Utilities.isNullString rejects it as empty, then the user's
	 * stored value, and returns null when neither exists.
	 */
	public String getDetectedMSISDN() 
	{
		return !Utilities.isNullString(detectedMSISDN) ? detectedMSISDN : (user != null) ? user.getDetectedMSISDN() : null;
	}
	
	/**
	 * Held in memory only; nothing here writes it to disk.
	 */
	private String detectedMSISDNEncrypted = null;

	public void setDetectedMSISDNEncrypted(String msisdnEnc) {
		detectedMSISDNEncrypted = msisdnEnc;
	}
	
	public String getDetectedMSISDNEncrypted() {
		return detectedMSISDNEncrypted;
	}

	private String detectedMSISDN = null;

	/**
	 * Make the intial value of all silent loging flags as false
	 */
	public static void resetSilentLogin()
	{
		UserManager.isSilentLoginCalled = false;
		UserManager.isSilentLoginSucceeded = false;
		UserManager.isSilentLoginInProgress = false;
	}

	/**
	 * Check whether user should subscribe in a paid package or not after expiration of 
	 * Teldetra's premium bundles.
	 * @param activity 
	 */
	public boolean handleShouldSubscribe(Context activity) 
	{

		if (user != null && user.isShouldSubscribe()) {
				// Show the paid packages unless that screen is already focused
				if (!PremiumBundlesActivity.isActivityFocused){
					Intent intent = new Intent(activity, PremiumBundlesActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("bundleKeyShouldSubscripe", true);
					activity.startActivity(intent);
				}
				return true;
		}

		return false;
	}

	/**
	 * Add a new notification to notification list, 
	 * the new notification is added to the top of the list
	 * @param notification
	 */
	public void addToNotificationList(Notification notification){
		if(notificationList == null){
			notificationList = new ArrayList<Notification>();
		}

		if(notificationList.size() == NOTIFICATION_LIST_MAX_SIZE)
			notificationList.remove(NOTIFICATION_LIST_MAX_SIZE - 1);

		notificationList.add(0, notification);
	}

	/**
	 * 
	 * @return list of notifications
	 */
	public List<Notification> getNotificationList() {
		// When the field is null a new empty list is returned, so adding to that list changes
		// nothing held here.
		return notificationList != null ? notificationList : new ArrayList<Notification>();
	}

	/**
	 * set the notification list that retrieved from backend.
	 * @param notificationList
	 */
	public void setNotificationList(List<Notification> notificationList) {
		// A null argument keeps the current list; a non-null list is held by reference rather than
		// copied.
		if(notificationList != null)
			this.notificationList = notificationList;
	}

	/**
	 * 
	 * Thread unsafe instances
	 */
	public static UserManager getInstance()
	{
		if(self == null)
		{
			self = new UserManager();
		}
		return self;
	}

	/**
	 * A failed profile load leaves user null rather than failing construction, and each cached
	 * collection falls back to an empty list. The map is keyed by content code, so if two loaded
	 * items share a code, the later one is the one the map holds.
	 */
	private UserManager()
	{
		try
		{
			user = (User)CachingManager.loadObject(new File(Engine.DataFolder.USER_DATA, "user_profile.dat"));
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			user = null;
		}
		numberOfUnreadNotifications =  0;
		favoritePlaylist = new Playlist();
		playlists = new ArrayList<Playlist>();
		downloadQueueItemList = new ArrayList<DownloadQueueItem>();
		notificationList = CachingManager.getInstance().loadNotifications();
		if (notificationList == null)
			notificationList = new ArrayList<Notification>();

		mListRecentSocialActivities = CachingManager.getInstance().loadRecentSocialActivities();
		if (mListRecentSocialActivities == null){
			mListRecentSocialActivities = new ArrayList<SocialInfo>();
		}

		downloadQueueItemList = CachingManager.getInstance().loadDownloadList();
		if (downloadQueueItemList == null) {
			downloadQueueItemList = new ArrayList<DownloadQueueItem>();
		}
		
		// Rebuilt from the loaded list so lookups by content code work for downloads queued in
		// earlier runs.
		downloadQueueItemMap = new HashMap<String, DownloadQueueItem>();
		for (DownloadQueueItem item: downloadQueueItemList) {
			downloadQueueItemMap.put(item.getContentCode(), item);
		}
	}

	/**
	 * Writes the new status into the list entry found by download id and the map entry found by
	 * content code, then saves the list. The item must be present in both, because both lookups
	 * are used without a null check. It is synchronized on this instance.
	 */
	private synchronized void updateDownloadQueueItemListAndMap(DownloadQueueItem downloadQueueItem) {		
		getDownloadQueueItemFromList(downloadQueueItem.getDownloadId())
		.setDownloadStatus(downloadQueueItem.getDownloadStatus());
		downloadQueueItemMap.get(downloadQueueItem.getContentCode())
		.setDownloadStatus(downloadQueueItem.getDownloadStatus());
		CachingManager.getInstance().saveDownloadList(downloadQueueItemList);
	}

	/**
	 * Appends to the list, keys the map by content code and saves the whole list, so the in-memory
	 * and cached queues match after each add.
	 */
	private void addToDownloadQueueItemListAndMap(DownloadQueueItem downloadQueueItem) {
		downloadQueueItemList.add(downloadQueueItem);
		downloadQueueItemMap.put(downloadQueueItem.getContentCode(), downloadQueueItem);
		CachingManager.getInstance().saveDownloadList(downloadQueueItemList);
	}

	/**
	 * Linear scan by DownloadManager id; returns -1 when no item has that id.
	 */
	private int getDownloadQueueItemIndex(long enqueueId) {
		for (int i = 0; i < downloadQueueItemList.size(); i++) {
			if (downloadQueueItemList.get(i).getDownloadId() == enqueueId) {
				return i;
			}
		}

		return -1;
	}

	private DownloadQueueItem getDownloadQueueItemFromList (long enqueueId) {
		int index = getDownloadQueueItemIndex(enqueueId);
		if (index != -1) {
			return downloadQueueItemList.get(index);
		}
		return null;
	}
	
	/**
	 * Removes only the queue record, from the list and the map, and saves the list; the downloaded
	 * file on disk is not touched here.
	 */
	public void deleteContentFromDownloads(String contentCode) {
		downloadQueueItemList.remove(downloadQueueItemMap.get(contentCode));
		downloadQueueItemMap.remove(contentCode);
		CachingManager.getInstance().saveDownloadList(downloadQueueItemList);
	}

	/**
	 * With downloadedOnly false, items that are still downloading or have failed are included too.
	 * Each content is reloaded from the cache by code, and a failed load is skipped, so the result
	 * can be shorter than the queue.
	 */
	public List<Content> getListDownloadedContents(boolean downloadedOnly) {
		List<Content> downloadedContents = new ArrayList<Content>();
		for (int i = 0; i < downloadQueueItemList.size(); i++) {
			if (!downloadedOnly || 
				(downloadedOnly && downloadQueueItemList.get(i).getDownloadStatus().equals(DownloadQueueItem.DownloadStatus.downloaded))) {
				try {
					downloadedContents.add(CachingManager.getInstance().loadContent(downloadQueueItemList.get(i).getContentCode(), true));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return downloadedContents;
	}
	
	/**
	 * Gives a path only for a finished download; it returns null for an unknown code and for
	 * downloading or failed items.
	 */
	public String getDownloadedItemLocalPath(String contentCode) {
		DownloadQueueItem downloadedItem = downloadQueueItemMap.get(contentCode);
		if(downloadedItem != null && downloadedItem.getDownloadStatus() == DownloadQueueItem.DownloadStatus.downloaded){
			return downloadedItem.getFilePath();
		}
		else {
			return null;
		}
	}
	
	@SuppressLint("NewApi")
	public void downloadContent(Content content, TeldetraBaseActivity activity){

		//if downloads item list contains the requested download item,
		//no need to check its availabilty again. else do check availability.

		contentToDownload = content;
		activityDownloadContent = activity;
		PremiumPackage premiumPackage = user.getPremiumPackage();
		if (downloadQueueItemMap.containsKey(content.getCode())) {
			DownloadQueueItem downloadQueueItem = downloadQueueItemMap.get(content.getCode());
			if (downloadQueueItem != null) {
				if (downloadQueueItem.getDownloadStatus().equals(DownloadQueueItem.DownloadStatus.downloading)) {
					Toast.makeText(activity, activity.getResources().getString(R.string.downloads_already_in_downloading_queue), Toast.LENGTH_SHORT).show();
				} else if (downloadQueueItem.getDownloadStatus().equals(DownloadQueueItem.DownloadStatus.downloaded)) {
					Toast.makeText(activity, activity.getResources().getString(R.string.downloads_already_downloaded), Toast.LENGTH_SHORT).show();
				}
			}

			return;
		} 
		else if (premiumPackage != null && premiumPackage.isExpired()) {
			UserManager.showRenewBundleDialog(activity,  activity.getString(R.string.bundle_exceeded_downloads_limit_alertbutton),
					activity.getString(R.string.bundle_package_expired_alertmsg));
		}
		else {
			ShowDownloadConfirmDialog(activity, content);
		}
	}

	/**
	 * Formats the resource message with the song name. The positive button starts a download check
	 * observed by this instance, so its result comes back to handleRequestFinished under
	 * REQUEST_ID_CHECK_DOWNLOAD, where the download itself is started.
	 */
	private void ShowDownloadConfirmDialog(final Activity activity,final Content content) {

		String msg = activity.getString(R.string.confirm_download_alert_msg);
		String songName = content.getName();
		msg = String.format(msg, songName);

		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(activity.getString(R.string.confirm_download_alert_title));
		dialog.setMessage(msg);
		dialog.setCancelable(true);

		dialog.setPositiveButton(activity.getString(R.string.confirm_download_alert_button),
				new DialogInterface.OnClickListener() 
		{
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) 
			{

				CheckDownloadSongOperation operation = new CheckDownloadSongOperation(content, REQUEST_ID_CHECK_DOWNLOAD, true, activity);
				operation.addRequestObserver(UserManager.this);
				operation.execute();
			}

		});

		dialog.setNegativeButton(activity.getString(R.string.cancel_download_alert_button), 
				new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.dismiss();
			}
		});


		AlertDialog alert = dialog.create();
		alert.show();
	}


	/**
	 * Removes the user account and cached collections and contents, then re-initializes the engine.
	 */
	public void resetOnLogout(Context context) 
	{
		try
		{
			Engine.DataFolder.USER_DATA.list();
			UserManager.getInstance().removeUserAccount();
			Engine.DataFolder.USER_DATA.list();

			Engine.deleteFileRecursive(Engine.DataFolder.COLLECTION_CACHE);

			Engine.deleteFileRecursive(Engine.DataFolder.CONTENT_CACHE);

			Engine.initialize(context);
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * The title comes from the caller; the positive button always uses the downloads-limit button
	 * text and opens the bundles screen with its close-animation extra and a slide-up transition.
	 * Cancel only closes the dialog.
	 */
	public static void showRenewBundleDialog(final Activity activity,String title,String msg) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.setCancelable(true);

		dialog.setPositiveButton(activity.getString(R.string.bundle_exceeded_downloads_limit_alertbutton),
			new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				Intent intent = new Intent(activity, PremiumBundlesActivity.class);
				intent.putExtra(PremiumBundlesActivity.BUNDLE_KEY_ANIM_CLOSE, true);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.activity_slide_up, R.anim.stable);
			}
		});

		dialog.setNegativeButton(activity.getString(android.R.string.cancel), 
				new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
			}
		});

		AlertDialog alert = dialog.create();
		alert.show();

	}

	@SuppressLint("NewApi")
	private void doDownloadContent(Content content, final TeldetraBaseActivity activity) {

		if (!downloadQueueItemMap.containsKey(content.getCode())) {
			String filename = ""+ content.getName().hashCode();
			final DownloadQueueItem downloadQueueItem = new DownloadQueueItem();
	
			final DownloadManager downloadManager = (DownloadManager) activity.getSystemService(activity.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(content.getFullTrackDistinctType().getDownloadURL()));
			// downloading to the app's external files directory
			request.setDestinationInExternalFilesDir(activity, null, filename);
			request.setVisibleInDownloadsUi(false);
			request.setTitle(content.getName());
	
			Logger.instance().v("MusicFolder", Engine.DataFolder.DOWNLOADS.getAbsolutePath() + " -- " + Environment.DIRECTORY_MUSIC, false);
			// The id returned here is how the completion broadcast is matched back to the queue
			// item.
			long enqueueId = downloadManager.enqueue(request);
	
			Toast.makeText(activity, activity.getResources().getString(R.string.downloads_added_to_queue), Toast.LENGTH_SHORT).show();
			// The item is stored as downloading before completion, so downloadContent's map check
			// blocks a second request for the same content while this one runs.
			downloadQueueItem.setDownloadStatus(DownloadQueueItem.DownloadStatus.downloading);
			downloadQueueItem.setDownloadId(enqueueId);
			downloadQueueItem.setContentCode(content.getCode());
			addToDownloadQueueItemListAndMap(downloadQueueItem);
			// The content is cached too, so getListDownloadedContents can load it later by code
			// without the server.
			CachingManager.getInstance().saveContent(content, true);
		}

		// One receiver, registered with the first download, handles every later one too.
		if (broadcastReceiver != null) {
			return;
		}

		/* Notifies the user on notification clicks and updates the queue item
		 * status and file path when a download completes.
		 */
		broadcastReceiver = new BroadcastReceiver() {
			@SuppressLint("NewApi")
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {					
					Toast.makeText(context, context.getString(R.string.downloads_already_in_downloading_queue), Toast.LENGTH_LONG).show();
				} else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					// Defaults to 0 when the extra is missing; the query is then filtered to that
					// one id.
					long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(downloadId);
					@SuppressWarnings("deprecation")
					DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
					Cursor c = dm.query(query);
					// The file-name column index is read before moving to the row, and it is used
					// below for the path.
					int col = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
					if (c.moveToFirst()) {						
						int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
						// Completions of downloads this app did not queue find no item and are
						// ignored, apart from the query itself.
						DownloadQueueItem downloadQueueItem = getDownloadQueueItemFromList(downloadId);

						// Statuses other than successful or failed leave the item's status
						// unchanged, but its path is still written below.
						if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
							if (downloadQueueItem != null) {
								Toast.makeText(context, context.getString(R.string.downloads_downloaded_successfully), Toast.LENGTH_LONG).show();
								downloadQueueItem.setDownloadStatus(DownloadQueueItem.DownloadStatus.downloaded);
							}
						} else {							
							if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
								if (downloadQueueItem != null) {
									Toast.makeText(context, context.getString(R.string.downloads_fail_to_download), Toast.LENGTH_LONG).show();
									downloadQueueItem.setDownloadStatus(DownloadQueueItem.DownloadStatus.failedDownload);
								}
							}
						}
						if (downloadQueueItem != null) {
							// The path is recorded after both success and failure, and
							// updateDownloadQueueItemListAndMap then saves the list with the new
							// status.
							downloadQueueItem.setFilePath(c.getString(col));
							Logger.instance().v("Downloaded", "Completed: Path: " + c.getString(col), false);

							updateDownloadQueueItemListAndMap(downloadQueueItem);
						}
					}
					// Closed whether or not a row was found.
					c.close();
				}
			}
		};
		// Registered on the application context, so the receiver outlives the activity; it holds
		// none, using the context it is handed.
		activity.getApplicationContext().registerReceiver(broadcastReceiver,
				new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
		activity.getApplicationContext().registerReceiver(broadcastReceiver,
				new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}


//	When a file is downloaded by Teldetra, this file is available and accessible in the content list  
//	in offline mode only if the download manager has downloaded the file successfully

	public List<Content> filterDownloadedContents(List<Content> downloads) 
	{
		List<Content> contents = new ArrayList<Content>();

		for (int i = 0; i < downloads.size(); i++) {
			if (downloadQueueItemMap.get(downloads.get(i).getCode()).getDownloadStatus().equals(DownloadQueueItem.DownloadStatus.downloaded)) {
				contents.add(downloads.get(i));
			}
		}

		return contents;
	}
	
	/**
	 * Null when the code was never queued or has been deleted from downloads.
	 */
	public DownloadQueueItem getDownloadQueueItemFromContentCode(String contentCode){
		return downloadQueueItemMap.get(contentCode);
	}


	/**
	 * Returns the favorite's inner content list itself, not a copy.
	 */
	public List<Content> getFavoriteContents(){
		return favoritePlaylist.getContentList().getContentList();
	}

	/**
	 * An unknown id does nothing. Because getPlaylist checks the favorite first, a favorite id
	 * returns the favorite, and removing it from playlists changes nothing when it is not in that
	 * list.
	 */
	public void removePlaylist(String id) {
		Playlist toDelete = getPlaylist(id);
		if(toDelete != null)
		{
			playlists.remove(toDelete);
		}

	}

	/**
	 * Sorting after every add keeps the list in case-insensitive name order.
	 */
	public void addCreatedPlaylist(Playlist playlistDTO) {
		playlists.add(playlistDTO);
		//Re-order the whole playlist information.
		Collections.sort(playlists, COMPARATOR_PLAYLIST);
	}


	/**
	 * Membership is tested by content code, not by object.
	 */
	public boolean isInFavoritePlaylist(Content content) {
		return favoritePlaylist.hasSong(content.getCode());

	}


	/**
	 * Returns the playlist whose ID is {@code id}.
	 * 
	 * @param id
	 *            The playlist ID.
	 * @return The playlist or null if not there.
	 */
	public Playlist getPlaylist(String id) {
		if (favoritePlaylist != null && favoritePlaylist.getId().equalsIgnoreCase(id)) {
			return favoritePlaylist;
		} else {
			for (Playlist playlist : playlists) {
				if (playlist.getId().equalsIgnoreCase(id)) {
					return playlist;
				}
			}
		}
		return null;
	}

	/**
	 * Removes the item {@code content} from the playlist 
	 * with ID {@code playlistId}.
	 * 
	 * @param playlistId
	 *            The playlist's ID.
	 * @param content
	 *            The item to remove.
	 */
	public void removeItemFromPlaylist(String playlistId, Content content) 
	{
		Playlist playlist = getPlaylist(playlistId);		
		playlist.removeSong(content.getCode());
	}

	/**
	 * Add the item {@code content} to the playlist with ID {@code playlistId}.
	 * 
	 * @param playlistId
	 *            The playlist's ID.
	 * @param content
	 *            The item to add.
	 */
	public void addItemToPlaylist(String playlistId, Content content) {
		Playlist playlist = getPlaylist(playlistId);
		playlist.addSong(content);
	}


	/**
	 * Update the playlist model with the updated new playlist
	 * @param playlist
	 */
	public void saveUpdatedPlaylist(Playlist playlist) {

		if (playlist.isUserFavorite()) {
			this.favoritePlaylist = playlist;
		} 

		//Find and Replace playlist with updated one
		for(int i=0;i<playlists.size();i++)
		{
			if (playlists.get(i).getId().equalsIgnoreCase(playlist.getId()))
			{
				playlists.add(i, playlist);
				playlists.remove(i+1);
				break;
			}
		}

	}

	/**
	 * Holds the caller's list by reference and sorts it in place, so the caller sees it reordered
	 * and without the favorite. Only the first favorite is moved out, and if there is none the
	 * previous favoritePlaylist stays.
	 */
	public void setUserPlaylists(List<Playlist> userPlaylists) {

		// insert the list of playlists to the model, but first filter the favorite one.
		this.playlists = userPlaylists;
		for (int i = 0; i < playlists.size(); i++) {
			if (playlists.get(i).isUserFavorite()) {
				this.favoritePlaylist = playlists.get(i);
				playlists.remove(i);
				break;
			}
		}

		// Sort the playlists by name
		Collections.sort(playlists, COMPARATOR_PLAYLIST);

	}

	public Playlist getFavoritePlaylist() {
		return favoritePlaylist;
	}

	public void setFavoritePlaylist(Playlist favorite) {
		this.favoritePlaylist = favorite;
	}

	/**
	 * Returns all the user playlists.
	 * 
	 * @return Collection of Playlist
	 */
	public List<Playlist> getAllPlaylists() {
		return playlists;
	}


	/**
	 * The in-memory user is set before the write, so if the save throws, memory holds the new user
	 * while the file still holds the old one.
	 */
	public void saveUserAccount(User user) throws IOException {
		this.user = user;
		CachingManager.saveObject(user, new File (Engine.DataFolder.USER_DATA,"user_profile.dat"));
	}

	/**
	 * Written under APP_MISC rather than USER_DATA, so it survives removeUserAccount, which
	 * deletes USER_DATA.
	 */
	public void saveLastSignUpNotVerifiedUser(User user) throws IOException {
		CachingManager.saveObject(user, new File (Engine.DataFolder.APP_MISC,"lastSignedUpNotVerifiedUser.dat"));
	}

	/**
	 * Returns null when the file is missing or cannot be read.
	 */
	public User getLastSignUpNotVerifiedUser() {
		User user = null;
		try
		{
			user = (User)CachingManager.loadObject(new File(Engine.DataFolder.APP_MISC, "lastSignedUpNotVerifiedUser.dat"));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return user;
	}

	public void resetLastSignUpNotVerifiedUser() {
		new File (Engine.DataFolder.APP_MISC,"lastSignedUpNotVerifiedUser.dat").delete();
	}

	/**
	 * Requires a current user; the whole profile is written again with the new flag.
	 */
	public void setLinkedToFacebook(boolean isLinkedToFacebook) throws IOException {
		this.user.setIsFacebookConnected(isLinkedToFacebook);
		saveUserAccount(user);		
	}

	public User getUserAccount() {
		return user;
	}


	public void saveTermsAndConditions(TermsAndConditions tac) throws IOException 
	{
		termsAndConditions = tac;
		CachingManager.saveObject(tac, new File(Engine.DataFolder.USER_DATA, "terms_conditions.dat"));
	}

	/**
	 * A failed load leaves the field null, so the next call tries the file again.
	 */
	public TermsAndConditions getTermsAndConditions() 
	{
		if(termsAndConditions == null)
		{
			try 
			{
				termsAndConditions = (TermsAndConditions)CachingManager.loadObject(new File(Engine.DataFolder.USER_DATA, "terms_conditions.dat"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return termsAndConditions;
	}

	public boolean isUserAuthenticated() 
	{
		return user != null && user.isVerified();
	}

	public boolean isNeedToAcceptTermsAndConditions() 
	{
		return user != null && user.isNeedToAcceptTermsConditions();
	}

	/**
	 * Clears the in-memory account, closes the active Facebook session and clears its token,
	 * clears the auth token and deletes USER_DATA, which holds the profile, terms and help info
	 * files. Playlists and the download queue in memory are not cleared here.
	 */
	public void removeUserAccount()
	{

		this.user = null; 	
		this.termsAndConditions = null;
		this.notificationList = null;

		if(Session.getActiveSession() != null)
			Session.getActiveSession().closeAndClearTokenInformation();

		Consts.setAuthenticationToken(null);
		Engine.deleteFileRecursive(Engine.DataFolder.USER_DATA);
	}

	/**
	 * save help information/s
	 * @param helpInfo
	 */
	public void saveHelpInfo(GuideScreens helpInfo) 
	{
		try 
		{
			CachingManager.saveObject(helpInfo, new File(Engine.DataFolder.USER_DATA,"help_info.dat"));
		} 
		catch (IOException e)
		{
			LogManager.error(LogMessage.create("unexpected error while save help info"), e);
			e.printStackTrace();
		}
	}

	/**
	 * Load help information/s
	 * @return
	 */
	public GuideScreens loadHelpInfo() 
	{
		GuideScreens helpInfo = null;
		try 
		{
			helpInfo = (GuideScreens) CachingManager.loadObject(new File(Engine.DataFolder.USER_DATA,"help_info.dat"));
			if (helpInfo != null)
				return helpInfo;
			
			return  new GuideScreens();
		} 
		catch (Exception e)
		{
			LogManager.error(LogMessage.create("unexpected error while loading help info"), e);
			e.printStackTrace();
			helpInfo = new GuideScreens();
		}
		finally
		{
			//In case of exception return empty info instead of null object,
			//and may be updated later with new info retrieved from backend.
			if(helpInfo == null)
			{
				helpInfo = new GuideScreens();
			}
		}
		return helpInfo;
	}


	/**
	 * afterSeconds is the delay before the login runs. Exceptions from doSilentLogin are printed
	 * inside the task so they do not vanish in the executor.
	 */
	public void scheduleCallSilentLogin(int afterSeconds, final Activity activity, final boolean handleShouldSubscribeResponse)
	{
		// Each call creates its own executor, so doSilentLogin runs on a background thread rather
		// than the UI thread; shut down at once, it ends its thread after running that one task.
		ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
		Runnable silentLoginRunnable = new Runnable(){

			@Override
			public void run() {
				Logger.instance().v("scheduleCallSilentLogin", "Calling scheduled silent login", false);
				try {
					doSilentLogin(activity, handleShouldSubscribeResponse);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		};

		worker.schedule(silentLoginRunnable, afterSeconds, TimeUnit.SECONDS);
		worker.shutdown();
	}

	/**
	 * attempt to silently login the user, silent login is done using the stored credentials
	 * @see UserManager#getUserAccount()
	 */
	public void doSilentLogin(final Activity activity, final boolean handleShouldSubscribeResponse)
	{

		this.handleShouldSubscribeResponse = handleShouldSubscribeResponse;


		User user = getInstance().getUserAccount();
		if(user != null && (user.getLoginType() == AuthenticateUserOperation.AuthenticationMethod.SIGN_IN ||
				user.getLoginType() == AuthenticateUserOperation.AuthenticationMethod.SIGN_UP
				))
		{
			UserManager.isSilentLoginCalled = true;
			UserManager.isSilentLoginSucceeded = false;
			UserManager.isSilentLoginInProgress = true;

			AuthenticateUserOperation silentLogin =  new AuthenticateUserOperation(REQUEST_ID_SILENT_LOGIN, user.getEmail(),  user.getPassword(), null, false);
			silentLogin.addRequestObserver(this);
			silentLogin.execute();
		}
		else if(user != null && user.getLoginType() == AuthenticateUserOperation.AuthenticationMethod.SIGN_IN_FACEBOOK )
		{
			UserManager.isSilentLoginCalled = true;
			UserManager.isSilentLoginSucceeded = true;
			UserManager.isSilentLoginInProgress = true;

			AuthenticateUserOperation authenticateUserOperation =  new AuthenticateUserOperation(REQUEST_ID_SILENT_LOGIN_FB, user.getFbAccessToken(), null, false);
			authenticateUserOperation.addRequestObserver(this);
			authenticateUserOperation.execute();
		}

	}

	/**
	 * Login results clear the in-progress flag. On success, handleShouldSubscribe runs if
	 * requested. A CTHttpError logs the user out and opens the login screen on a cleared task
	 * unless that screen is focused. Other error types only mark the login as failed. Social feed
	 * results and download checks are handled in the branches below.
	 */
	public void handleRequestFinished(Object requestId, Throwable error, Object resultObject) 
	{
		if (requestId.equals(REQUEST_ID_SILENT_LOGIN) || requestId.equals(REQUEST_ID_SILENT_LOGIN_FB)) {
			UserManager.isSilentLoginInProgress = false;

			if (error == null) {
				UserManager.isSilentLoginSucceeded = true;
				if (this.handleShouldSubscribeResponse)  {
					getInstance().handleShouldSubscribe(CTApplication.getContext());
				}

			} else {

				UserManager.isSilentLoginSucceeded = false;
				if (error instanceof CTHttpError) {

						resetOnLogout(CTApplication.getContext());

						if (!LoginOptionsActivity.isActivityFocused) {
							Intent intent = new Intent(CTApplication.getContext(), LoginOptionsActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
							CTApplication.getContext().startActivity(intent);
						}
				}
			}
		} else if(requestId == REQUEST_ID_HOME_SOCIAL_FEED) {
			// Synchronized with updateRecentSocialFeed, so clearing the operation field and
			// starting a new request cannot interleave. An empty or failed result keeps the
			// previous feed.
			synchronized (this) {
				//Only override recent feed when new items are retrieved
				if (error == null && resultObject instanceof PaginationResult && ((PaginationResult<SocialInfo>)resultObject).getItems().size() > 0) {
					PaginationResult<SocialInfo> paginationResult = (PaginationResult<SocialInfo>)resultObject;
					mListRecentSocialActivities = paginationResult.getItems();
					CachingManager.getInstance().saveRecentSocialActivities((ArrayList<SocialInfo>) mListRecentSocialActivities);
				}

				mOperationUpdateRecentSocialFeedActivities = null;
			}
		} else if(requestId == REQUEST_ID_CHECK_DOWNLOAD) {
			// A timeout or statusCode -1 shows an error dialog. Codes 600, 601 and 602 open the
			// renew dialog with the expired, downloads-limit and streams-limit messages. Any other
			// HTTP error shows its own message when it is non-empty, and nothing otherwise.
			// Without a CTHttpError, the download goes ahead with the stored content and activity.
			if (error instanceof CTHttpError) {//connection error, timeout, .....
				int statusCode  = ((CTHttpError)error).getStatusCode();
				String errorMsg = ((CTHttpError)error).getErrorMsg();
				if (RequestHandler.isRequestTimedOut(statusCode)) {
					ErrorDialog.showMessageDialog(activityDownloadContent.getString(R.string.attention), 
							activityDownloadContent.getString(R.string.timeout), 
							activityDownloadContent);

				} else if (statusCode == -1) {
					ErrorDialog.showMessageDialog(activityDownloadContent.getString(R.string.attention), 
							activityDownloadContent.getString(R.string.conn_error), 
							activityDownloadContent);
				}
				else if (statusCode == 601) {
					showRenewBundleDialog(activityDownloadContent,activityDownloadContent.getString(R.string.bundle_exceeded_downloads_limit_alertbutton),
							activityDownloadContent.getString(R.string.bundle_exceeded_downloads_limit_alertmsg));
				}

				else if (statusCode == 602) {
					showRenewBundleDialog(activityDownloadContent,activityDownloadContent.getString(R.string.bundle_exceeded_downloads_limit_alertbutton),
							activityDownloadContent.getString(R.string.bundle_exceeded_streams_limit_alertmsg));	
				}
				else if (statusCode == 600) {
					showRenewBundleDialog(activityDownloadContent,activityDownloadContent.getString(R.string.bundle_exceeded_downloads_limit_alertbutton),
							activityDownloadContent.getString(R.string.bundle_package_expired_alertmsg));
				}
				else if (!Utilities.isNullString(errorMsg)) {
					ErrorDialog.showMessageDialog(null, errorMsg, activityDownloadContent);
				}
			} else {
				doDownloadContent(contentToDownload, activityDownloadContent);
			}

		}
	}


	/**
	 * Observer callbacks this class does not need; both are empty.
	 */
	public void updateStatus(Integer requestId, String statusMsg) {
	}
	public void requestCanceled(Integer requestId, Throwable error) {
	}

	public int getNumberOfUnreadNotifications()
	{
		return numberOfUnreadNotifications;
	}

	/**
	 * Also written to the cache, so the count can outlive this instance.
	 */
	public void setNumberOfUnreadNotifications(int numberOfUnreadNotifications)
	{
		this.numberOfUnreadNotifications = numberOfUnreadNotifications;
		CachingManager.getInstance().saveNumberOfUnreadNotifications(numberOfUnreadNotifications);
	}

	public List<SocialInfo> getRecentSocialActivityList(){
		return mListRecentSocialActivities;
	}
	
	/**
	 * At most one feed request runs at a time; a call while one is pending is dropped, and the
	 * field is cleared when the response arrives.
	 */
	public void updateRecentSocialFeed(Context context) {
		
		
		synchronized (this) {
			if (mOperationUpdateRecentSocialFeedActivities == null) {
				mOperationUpdateRecentSocialFeedActivities = new FindRecentPlayItemOperation(
						REQUEST_ID_HOME_SOCIAL_FEED, false, context, null, FindRecentPlayItemOperation.PaginationType.LIMIT);
				mOperationUpdateRecentSocialFeedActivities.addRequestObserver(this);
				mOperationUpdateRecentSocialFeedActivities.execute();
			
			}
		}
	}
}
