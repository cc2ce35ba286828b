/*
 * Feeds a list widget through BaseAdapter: getCount sizes the list, getView fills one row per
 * friend, and the shared click listener reads who was tapped from the row's tags. setListFriends
 * swaps the data without notifying, so the redraw comes from the caller's notifyDataSetChanged.
 */
package com.dalrodor.teldetra.android.view.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.model.Friend;

import java.util.List;

/**
 * The user's friends by name. A tap goes to the given listener with the friend's id and name as
 * the row's tags (R.id.profile_activity_friend_tag, R.id.profile_activity_friend_name_tag).
 */
public class FriendAdapter extends BaseAdapter {

	private Activity activity;
	private View.OnClickListener onFriendClickListener;
	private List<Friend> listFriends;

	public FriendAdapter(Activity activity, View.OnClickListener onFriendClickListener) {
		this.activity = activity;
		this.onFriendClickListener = onFriendClickListener;
	}

	/**
	 * Callers then call notifyDataSetChanged.
	 */
	public void setListFriends(List<Friend> listFriends) {
		this.listFriends = listFriends;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be attached before setListFriends runs.
		return listFriends != null ? listFriends.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return listFriends.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list does.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Reuses a recycled row when one is given; inflating against parent without attaching
		// keeps its layout params.
		if (view == null) {
			view = LayoutInflater.from(activity).inflate(R.layout.friend_item, parent, false);
		}
		Friend friend = listFriends.get(position);
		((TextView) view.findViewById(R.id.textViewFriendItemName)).setText(friend.getName());
		// Tags and listener are set on every call because a recycled row still carries the
		// previous friend's values.
		view.setTag(R.id.profile_activity_friend_tag, friend.getId());
		view.setTag(R.id.profile_activity_friend_name_tag, friend.getName());
		view.setOnClickListener(onFriendClickListener);
		return view;
	}
}
