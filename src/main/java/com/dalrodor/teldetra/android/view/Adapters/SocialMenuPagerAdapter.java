/*
 * Feeds a ViewPager one inflated page per SocialInfo entry. instantiateItem builds each page and
 * adds it to the container, and destroyItem removes it. The page View itself is the key object the
 * pager keeps, which is why isViewFromObject compares by identity. The list is stored as passed,
 * not copied.
 */
package com.dalrodor.teldetra.android.view.Adapters;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.model.SocialInfo;
import com.dalrodor.teldetra.android.view.TeldetraBaseActivity;

import java.util.List;

/**
 * The side menu's social feed: one page per recent activity of a friend, with the friend's name
 * and what was played.
 */
public class SocialMenuPagerAdapter extends PagerAdapter {

	private TeldetraBaseActivity activity;
	private List<SocialInfo> socialActivities;

	public SocialMenuPagerAdapter(TeldetraBaseActivity activity, List<SocialInfo> socialActivities) {
		this.activity = activity;
		this.socialActivities = socialActivities;
	}

	@Override
	public int getCount() {
		// A null list gives an empty pager instead of a NullPointerException.
		return socialActivities != null ? socialActivities.size() : 0;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// attachToRoot is false because the page is added to the container by hand below, and that
		// same View is returned as the pager's key.
		View page = LayoutInflater.from(activity).inflate(R.layout.social_menu_page, container, false);
		((TextView) page.findViewById(R.id.textViewSocialPageFriendName)).setText(socialActivities.get(position).getFriendName());
		((TextView) page.findViewById(R.id.textViewSocialPageContentName)).setText(socialActivities.get(position).getContentName());
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
