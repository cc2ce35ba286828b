/*
 * Loads UserManager's notification list once in doOnCreate, resets the unread count and shows each
 * notification's title and description in a two-line list. The notifications field keeps the same
 * order as the rows, so a tapped position maps to its Notification. That notification's target is
 * passed to NotificationViewManager with this activity as context. The list is not rebuilt while
 * the screen stays open, so notifications that arrive meanwhile show only after it is reopened.
 */
package com.dalrodor.teldetra.android.view;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.managers.NotificationViewManager;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.Notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The received notifications that UserManager keeps, newest first. Opening the list counts as
 * reading them, so the unread count goes back to 0. A tap hands the notification's target to
 * NotificationViewManager.
 */
public class NotificationsActivity extends TeldetraBaseActivity {

	private ImageView imageViewNotificationsBack;
	private ListView listViewNotifications;

	private List<Notification> notifications;

	public NotificationsActivity() {
		super(R.layout.notifications);
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {

		findViewById(R.id.layoutMainContainerNotifications).setBackgroundDrawable(
				new BitmapDrawable(getResources(), UiEngine.Bitmaps.APP_BACKGROUND));

		imageViewNotificationsBack = (ImageView) findViewById(R.id.imageViewNotificationsBack);
		listViewNotifications = (ListView) findViewById(R.id.listViewNotifications);

		notifications = UserManager.getInstance().getNotificationList();
		// Also saved, so the badges of the menu and of Home show 0 from now on.
		UserManager.getInstance().setNumberOfUnreadNotifications(0);

		// Rows are built in list order, and their keys are matched to text1 and text2 by array
		// index below.
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Notification notification : notifications) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("title", notification.getTitle());
			row.put("description", notification.getDescription());
			rows.add(row);
		}
		listViewNotifications.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "title", "description" }, new int[] { android.R.id.text1, android.R.id.text2 }));

		imageViewNotificationsBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listViewNotifications.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes notifications because the rows were built from it in order, and
				// this activity is passed as the context for whatever the target opens.
				NotificationViewManager.getInstance().handleNotificationClick(NotificationsActivity.this,
						notifications.get(position).getTarget());
			}
		});
	}
}
