/*
 * Lists the recent friend activity that UserManager holds, one two-line row per entry with the
 * friend's name above the content name. The list is drawn at once from the cached data. For a
 * Facebook-connected user, UserManager then starts a feed refresh and this screen joins the
 * running feed operation as an observer, and when it finishes the list is rebuilt from UserManager
 * again. Feed results skip the base activity's handling; all other results go to it.
 */
package com.dalrodor.teldetra.android.view;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.SocialInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cysalix.android.common.controller.backend.BaseOperation;

/**
 * Social screen, opened from the side menu: the friends' activity that UserManager holds (who
 * played what), refreshed on opening as Home does for the menu; with none, the menu's no-feed text.
 */
public class SocialActivity extends TeldetraBaseActivity {

	private ImageView imageViewSocialBack;
	private ListView listViewSocial;

	public SocialActivity() {
		super(R.layout.social);
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {

		findViewById(R.id.layoutMainContainerSocial).setBackgroundDrawable(
				new BitmapDrawable(getResources(), UiEngine.Bitmaps.APP_BACKGROUND));

		imageViewSocialBack = (ImageView) findViewById(R.id.imageViewSocialBack);
		listViewSocial = (ListView) findViewById(R.id.listViewSocial);
		// The empty view shows in place of the list whenever the adapter has no rows.
		listViewSocial.setEmptyView(findViewById(R.id.textViewSocialEmpty));

		imageViewSocialBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Drawn first from the cached list, so rows show while the refresh runs.
		showSocialActivities();
		// Without an account, or without a Facebook connection, there is no refresh and only the
		// cached list is shown.
		if (UserManager.getInstance().getUserAccount() != null && UserManager.getInstance().getUserAccount().getIsFacebookConnected()) {
			UserManager.getInstance().updateRecentSocialFeed(this);
			// Observed after UserManager, so its list holds the new feed when this screen is told.
			BaseOperation<?> feedOperation = BaseOperation.getActiveOperationByRequestId(UserManager.REQUEST_ID_HOME_SOCIAL_FEED);
			if (feedOperation != null) {
				feedOperation.addRequestObserver(this);
			}
		}
	}

	private void showSocialActivities() {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// A new row list is built on each call; the keys "friend" and "content" tie each row's
		// values to text1 and text2 below.
		for (SocialInfo socialInfo : UserManager.getInstance().getRecentSocialActivityList()) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("friend", socialInfo.getFriendName());
			row.put("content", socialInfo.getContentName());
			rows.add(row);
		}
		// Replacing the adapter rebuilds every row, in the order of UserManager's list.
		listViewSocial.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "friend", "content" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	@Override
	public void handleRequestFinished(Object requestId, Throwable error, Object resultObject) {
		// A failed refresh leaves the list that UserManager held.
		if (UserManager.REQUEST_ID_HOME_SOCIAL_FEED.equals(requestId)) {
			// Success and failure both redraw from UserManager, and super is skipped for this id.
			showSocialActivities();
		} else {
			super.handleRequestFinished(requestId, error, resultObject);
		}
	}
}
