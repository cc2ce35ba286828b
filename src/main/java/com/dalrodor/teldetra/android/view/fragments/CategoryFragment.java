/*
 * Shows one home category, driven by three calls from its owner: onLoadingContent,
 * setItemsCollection and onFailingGetContent. Each call sets the loading flag, the collection or
 * the failed category, then showState redraws everything from those fields. These calls may come
 * before onCreateView, so showState returns early until the views exist, and onCreateView calls it
 * once they do. Name and top padding travel in the arguments, so they survive the fragment being
 * recreated.
 */
package com.dalrodor.teldetra.android.view.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.player.PlayerManager;
import com.dalrodor.teldetra.android.model.robbocon.CategoryInfo;
import com.dalrodor.teldetra.android.model.robbocon.Collection;
import com.dalrodor.teldetra.android.model.robbocon.Content;
import com.dalrodor.teldetra.android.model.robbocon.ContentCollection;

/**
 * One category of the home page: its name, then a loading view while its songs download, the
 * songs once they are handed in, or a reload text when the download failed. Tapping a song plays
 * the category from that song.
 * 
 * Home calls in before the view may exist, so the state is kept and shown in onCreateView.
 */
public class CategoryFragment extends Fragment {

	/**
	 * Read in onCreateView and in item clicks, so the fragment must be made through
	 * newCategoryFragment for both keys to be present.
	 */
	private static final String BUNDLE_KEY_NAME = "categoryName";
	private static final String BUNDLE_KEY_TOP_PADDING = "topPadding";

	/**
	 * showState reads the three state fields together: loading wins over failure, and failure wins
	 * over the songs.
	 */
	private boolean isLoading = false;
	private ContentCollection itemsCollection;
	private PlayerManager playerManager;
	/** set while the last download failed */
	private CategoryInfo failedCategoryInfo;
	private View.OnClickListener reloadClickListener;

	private View loadingViewCategoryFragment;
	private LinearLayout linearLayoutCategoryFragmentItems;
	private TextView textViewReloadCategoryFragment;

	/**
	 * @param topPadding
	 *            space in pixels above the category
	 */
	public static CategoryFragment newCategoryFragment(String name, int topPadding) {
		CategoryFragment categoryFragment = new CategoryFragment();
		Bundle arguments = new Bundle();
		arguments.putString(BUNDLE_KEY_NAME, name);
		arguments.putInt(BUNDLE_KEY_TOP_PADDING, topPadding);
		categoryFragment.setArguments(arguments);
		return categoryFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.category_fragment, container, false);
		// Only the top padding is replaced; the layout's other paddings are kept.
		view.setPadding(view.getPaddingLeft(), getArguments().getInt(BUNDLE_KEY_TOP_PADDING), view.getPaddingRight(), view.getPaddingBottom());
		((TextView) view.findViewById(R.id.textViewCategoryFragmentName)).setText(getArguments().getString(BUNDLE_KEY_NAME));
		loadingViewCategoryFragment = view.findViewById(R.id.loadingViewCategoryFragment);
		linearLayoutCategoryFragmentItems = (LinearLayout) view.findViewById(R.id.linearLayoutCategoryFragmentItems);
		textViewReloadCategoryFragment = (TextView) view.findViewById(R.id.textViewReloadCategoryFragment);
		showState();
		return view;
	}

	public void onLoadingContent() {
		isLoading = true;
		// A new load clears an earlier failure, so the reload text hides while loading; an older
		// collection is kept but not shown until loading ends.
		failedCategoryInfo = null;
		showState();
	}

	/**
	 * Home categories hold songs, so the collection is a ContentCollection.
	 */
	public void setItemsCollection(Collection collection, PlayerManager playerManager) {
		// Throws ClassCastException for any other kind of Collection.
		this.itemsCollection = (ContentCollection) collection;
		this.playerManager = playerManager;
		isLoading = false;
		// A load that succeeds after a failure hides the reload text; a null collection leaves the
		// list empty.
		failedCategoryInfo = null;
		showState();
	}

	/**
	 * The reload text carries the category as its tag; the listener (Home) loads it again.
	 */
	public void onFailingGetContent(CategoryInfo categoryInfo, View.OnClickListener reloadClickListener) {
		this.failedCategoryInfo = categoryInfo;
		this.reloadClickListener = reloadClickListener;
		isLoading = false;
		showState();
	}

	private void showState() {
		// Null until onCreateView; the fields set meanwhile are drawn then.
		if (linearLayoutCategoryFragmentItems == null) {
			return;
		}
		loadingViewCategoryFragment.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		textViewReloadCategoryFragment.setVisibility(failedCategoryInfo != null ? View.VISIBLE : View.GONE);
		// The tag tells the shared reload listener which category to fetch again; it is null when
		// nothing failed.
		textViewReloadCategoryFragment.setTag(failedCategoryInfo);
		textViewReloadCategoryFragment.setOnClickListener(reloadClickListener);

		// Rows are rebuilt from scratch on every call, so repeated calls never duplicate songs.
		linearLayoutCategoryFragmentItems.removeAllViews();
		if (isLoading || failedCategoryInfo != null || itemsCollection == null) {
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Example: with five songs, tapping the third plays the collection from index 2.
		for (int i = 0; i < itemsCollection.getContentList().size(); i++) {
			Content content = itemsCollection.getContentList().get(i);
			View itemView = inflater.inflate(R.layout.category_fragment_item, linearLayoutCategoryFragmentItems, false);
			((TextView) itemView.findViewById(R.id.textViewCategoryItemName)).setText(content.getName());
			((TextView) itemView.findViewById(R.id.textViewCategoryItemArtist)).setText(content.getArtist() != null ? content.getArtist().getName() : "");
			// Copied into a final so each row's click listener keeps its own position.
			final int index = i;
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The category name from the arguments goes to the player together with the
					// collection.
					playerManager.playCollection(index, itemsCollection, getArguments().getString(BUNDLE_KEY_NAME));
				}
			});
			linearLayoutCategoryFragmentItems.addView(itemView);
		}
	}
}
