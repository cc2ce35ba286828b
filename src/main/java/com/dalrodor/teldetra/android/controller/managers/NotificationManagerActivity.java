/*
 * Shows the title and text of a push in a dialog-like screen. It reads the push either from raw
 * push extras, which it parses into a Notification, or from a Notification already serialized into
 * the intent. The Open button shows only when the push has a target. When the app is running, Open
 * routes the target through NotificationViewManager. Otherwise it rewrites the target as a shared
 * web link and starts the launcher with it. Both buttons finish the screen.
 */
package com.dalrodor.teldetra.android.controller.managers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.model.Notification;
import com.dalrodor.teldetra.android.view.SplashActivity;
import com.dalrodor.teldetra.android.view.UiEngine;

import net.cysalix.android.common.helper.Utilities;

/**
 * Shows a received push: at once when it arrives while the app is in front (extra
 * NOTIFICATION_DIALOG_KEY, the push extras), or when its status-bar notification is tapped
 * (extra NOTIFICATION_ON_STATUS_BAR, the parsed Notification). "Open" hands the push's target to
 * NotificationViewManager, or to the launcher while the app has not started.
 */
public class NotificationManagerActivity extends Activity {

	/**
	 * Extra holding the raw push Bundle; it is checked first, so it wins when both extras are
	 * present.
	 */
	public static final String NOTIFICATION_DIALOG_KEY = "NOTIFICATION_DIALOG_KEY";
	/**
	 * Extra holding a Serializable Notification.
	 */
	public static final String NOTIFICATION_ON_STATUS_BAR = "NOTIFICATION_ON_STATUS_BAR";

	/** Push extras: the text (required), its title and the teldetra:// link it opens. */
	public static final String PUSH_KEY_MESSAGE = "msg";
	public static final String PUSH_KEY_TITLE = "title";
	public static final String PUSH_KEY_TARGET = "target";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_manager);

		final Notification notification;
		// Raw extras go through parseReceivedNotification, so a missing key leaves the matching
		// field null.
		if (getIntent().hasExtra(NOTIFICATION_DIALOG_KEY)) {
			notification = parseReceivedNotification(getIntent().getBundleExtra(NOTIFICATION_DIALOG_KEY));
		} else {
			notification = (Notification) getIntent().getSerializableExtra(NOTIFICATION_ON_STATUS_BAR);
		}

		TextView textViewNotificationTitle = (TextView) findViewById(R.id.textViewNotificationManagerTitle);
		TextView textViewNotificationMessage = (TextView) findViewById(R.id.textViewNotificationManagerMessage);
		Button buttonNotificationOpen = (Button) findViewById(R.id.buttonNotificationManagerOpen);
		Button buttonNotificationClose = (Button) findViewById(R.id.buttonNotificationManagerClose);

		textViewNotificationTitle.setText(notification.getTitle());
		textViewNotificationMessage.setText(notification.getDescription());
		// A push without a target only shows its text.
		buttonNotificationOpen.setVisibility(Utilities.isNullString(notification.getTarget()) ? View.GONE : View.VISIBLE);

		buttonNotificationOpen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null system configuration is taken to mean that startup has not run in this
				// process.
				if (UiEngine.getSystemConfiguration() == null) {
					// The app has not started since the push came, and its screens need the startup:
					// the target goes the way of a shared link, through the launcher, which starts
					// the app and hands it on once Home is open.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notification.getTarget().replace(
							"teldetra://", "http://music-portal.example/en/")));
					// Marks the view intent as coming from this app's own package.
					intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
					// setClass makes the intent explicit, so the rewritten link goes to
					// SplashActivity and not to a browser.
					intent.setClass(NotificationManagerActivity.this, SplashActivity.class);
					startActivity(intent);
				} else {
					NotificationViewManager.getInstance().handleNotificationClick(NotificationManagerActivity.this, notification.getTarget());
				}
				// Runs in both branches, so this screen never stays under the one it opened.
				finish();
			}
		});
		buttonNotificationClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * The push extras as a Notification.
	 */
	public static Notification parseReceivedNotification(Bundle extras) {
		// Bundle.getString gives null for a missing key, so any absent field simply stays null.
		Notification notification = new Notification();
		notification.setTitle(extras.getString(PUSH_KEY_TITLE));
		notification.setDescription(extras.getString(PUSH_KEY_MESSAGE));
		notification.setTarget(extras.getString(PUSH_KEY_TARGET));
		return notification;
	}

	/**
	 * One more unread notification; UserManager saves the count.
	 */
	public static void incrementNumberOfUnreadNotificationsByOne() {
		// Reads the saved count and writes it back plus one, e.g. 3 becomes 4.
		UserManager.getInstance().setNumberOfUnreadNotifications(UserManager.getInstance().getNumberOfUnreadNotifications() + 1);
	}
}
