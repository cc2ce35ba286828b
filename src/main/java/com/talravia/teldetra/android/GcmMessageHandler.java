/*
 * Handles incoming push intents on the IntentService worker thread. If the "shouldClearCache"
 * extra parses to true, it first clears cached data. When the app's process is in the foreground,
 * it opens NotificationManagerActivity with the raw extras. Otherwise it parses the notification
 * and posts it to the status bar, updating and persisting the unread count and the notification
 * list. Each handled intent then completes the wakeful intent from GcmBroadcastReceiver.
 * showDebuggingNotification is a separate static helper that posts a free-text notification.
 */
package com.talravia.teldetra.android;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.dalrodor.teldetra.android.controller.managers.CachingManager;
import com.dalrodor.teldetra.android.controller.managers.NotificationManagerActivity;
import com.dalrodor.teldetra.android.controller.managers.NotificationViewManager;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.Notification;
import com.dalrodor.teldetra.android.view.HomeActivity;
import com.dalrodor.teldetra.android.view.UiEngine;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.List;

public class GcmMessageHandler extends IntentService {

	/**
	 * A single fixed id is used for every push, so a new push replaces the previous status-bar
	 * entry instead of adding another.
	 */
	public static int PUSH_NOTIFICATION_ID = 9999;
	
	private Handler				handler;
	
	public GcmMessageHandler()
	{
		super("GcmMessageHandler");
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
		handler = new Handler();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    Bundle extras = intent.getExtras();
	    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this.getApplicationContext());
	    // The getMessageType() intent parameter must be the intent you received
	    gcm.getMessageType(intent);
		boolean shouldClearCache = false;
		
		if (extras != null && extras.containsKey("shouldClearCache"))
		{
			try{
				// Boolean.valueOf gives true only for the text "true" in any case, and anything
				// else gives false. A null value fails on toString, and that failure is caught, so
				// the flag stays false.
				shouldClearCache = Boolean.valueOf(extras.get("shouldClearCache").toString());
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		if (shouldClearCache)
		{
			NotificationViewManager.getInstance().clearCacheFromNotification();
		}
		
		// The foreground path shows the message in-app and does not touch the unread counter; only
		// the background path in Notify increments it.
		if (isAppInForeground())
		{
			handleNotificationReceived(extras);
		}
		else
		{
			// In the background, a push without a message extra is dropped after any cache
			// clearing.
			if (extras != null && extras.getString(NotificationManagerActivity.PUSH_KEY_MESSAGE) != null)
			{
				Notify(NotificationManagerActivity.parseReceivedNotification(extras));
			}
		}
		
		// Completing the wakeful intent only after the work means the device stays awake while
		// handling it; every path that doesn't throw reaches this line.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	private void handleNotificationReceived(Bundle notificationReceivedBundle)
    {
        if (notificationReceivedBundle != null && notificationReceivedBundle.getString(NotificationManagerActivity.PUSH_KEY_MESSAGE) != null)
        {
			// Start the Notification Manager activity to show the received notification
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.putExtra(NotificationManagerActivity.NOTIFICATION_DIALOG_KEY, notificationReceivedBundle);
			intent.setClass(getApplicationContext(), NotificationManagerActivity.class);
			// NEW_TASK is needed because the activity is started from a service context, not from
			// an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
        } 
	}
	
	/**
	 * The app counts as in the foreground when its own process is (compared case-insensitively).
	 * The running tasks can't tell: newer platforms list only the app's own tasks, a backgrounded
	 * one among them.
	 */
	boolean isAppInForeground()
	{
		boolean isForegroundProcessFound = false;

		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

		// The null check covers a null process list, which gives false. The loop keeps scanning
		// after a match, but the result is the same.
		for (int i = 0; processes != null && i < processes.size(); i++)
		{
			if (processes.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& processes.get(i).processName.equalsIgnoreCase(getApplicationContext().getPackageName()))
			{
			    isForegroundProcessFound = true;
			}
		}

		return isForegroundProcessFound;
	}

    private void Notify(Notification newNotification){
    	// The count is incremented and persisted before the notification is built, so the badge
    	// reflects the message even if the user never taps it.
    	NotificationManagerActivity.incrementNumberOfUnreadNotificationsByOne();
    	CachingManager.getInstance().saveNumberOfUnreadNotifications(UserManager.getInstance().getNumberOfUnreadNotifications());
    	
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, NotificationManagerActivity.class);
        notificationIntent.putExtra("tag", 1);
        notificationIntent.putExtra(NotificationManagerActivity.NOTIFICATION_ON_STATUS_BAR, newNotification);
        
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so tapping opens the most recent notification.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	android.app.Notification notification = null;
    	
    	// From Jelly Bean the builder's build() is used; from Honeycomb up to Jelly Bean, the
    	// older getNotification() gives the same result.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    	{
    		notification  = new android.app.Notification.Builder(getApplicationContext()) 
    	                 .setTicker(newNotification.getTitle()) 
    	                 .setContentTitle(newNotification.getTitle()) 
    	                 .setContentText(newNotification.getDescription()) 
    	                 .setSmallIcon(R.drawable.logo_small) 
    	                 .setLargeIcon(UiEngine.Bitmaps.NOTIF_ICON_LARGE)
    	                 .setContentIntent(contentIntent)
    	                 .build();
    	}
    	else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    	{
    		notification  = new android.app.Notification.Builder(getApplicationContext()) 
	                .setTicker(newNotification.getTitle()) 
	                .setContentTitle(newNotification.getTitle()) 
	                .setContentText(newNotification.getDescription()) 
	                .setSmallIcon(R.drawable.logo_small) 
	                .setLargeIcon(UiEngine.Bitmaps.NOTIF_ICON_LARGE)
	                .setContentIntent(contentIntent)
	                .getNotification();
    	}
        
        // Auto-cancel removes the status-bar entry once it is tapped.
        notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;  
        
        UserManager.getInstance().addToNotificationList(newNotification);
        // The whole list is saved after the add, so the cache matches the in-memory list.
        CachingManager.getInstance().saveNotifications((ArrayList) UserManager.getInstance().getNotificationList());
        
        notificationManager.notify(PUSH_NOTIFICATION_ID, notification);  
    }
    
    /**
     * Uses id 3, which differs from PUSH_NOTIFICATION_ID, so debug messages don't replace push
     * entries. The message also goes to HomeActivity under the "Bundle" extra, and the big-text
     * style shows it in full.
     */
    public static void showDebuggingNotification(String msg, Context context)
    {
		Intent intent = new Intent(context, HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("Bundle", msg);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
    			.setSmallIcon(R.drawable.logo_small)
    			.setLargeIcon(UiEngine.Bitmaps.NOTIF_ICON_LARGE)
    			.setContentTitle("Teldetra - Debugging")
    			.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
    			.setContentText(msg);
		
        mBuilder.setContentIntent(contentIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(3, mBuilder.build());
    }
	
}
