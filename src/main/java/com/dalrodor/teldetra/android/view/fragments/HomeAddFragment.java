/*
 * Shows one ad slot between the home categories as an AdLayout it builds in onCreateView. The ad
 * window and slot position travel in the fragment's arguments, so the layout is configured the
 * same way after the system re-creates the fragment. When the window's ads arrive later,
 * onAdsReceived asks the existing layout to set them up again; before the view exists that call
 * does nothing, and the next onCreateView sets them up instead.
 */
package com.dalrodor.teldetra.android.view.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrodor.teldetra.android.model.Configuration;
import com.dalrodor.teldetra.android.model.MazAdsExtendedWindowDTO;
import com.dalrodor.teldetra.android.view.UiEngine;
import com.dalrodor.teldetra.android.view.component.AdLayout;

/**
 * An ad between the home categories, shown by an AdLayout: the ads of its window once they have
 * arrived, or the configured banner. Without a window (Google or banner ads) it shows the banner
 * only.
 */
public class HomeAddFragment extends Fragment {

	/**
	 * Argument keys; onCreateView reads them back, so a constructor and its reader must use the
	 * same key.
	 */
	private static final String BUNDLE_KEY_AD_WINDOW = "adWindow";
	private static final String BUNDLE_KEY_POSITION = "position";

	/**
	 * Null until onCreateView runs, which is what onAdsReceived tests for.
	 */
	private AdLayout adLayout;

	/**
	 * The no-argument constructor is the one the system calls when it re-creates the fragment; the
	 * arguments then come back from the saved state.
	 */
	public HomeAddFragment() {
	}

	/**
	 * The window and position are kept as arguments, so a re-created fragment shows the same ad.
	 */
	public HomeAddFragment(MazAdsExtendedWindowDTO adWindow, int position) {
		Bundle arguments = new Bundle();
		arguments.putSerializable(BUNDLE_KEY_AD_WINDOW, adWindow);
		arguments.putInt(BUNDLE_KEY_POSITION, position);
		setArguments(arguments);
	}

	/**
	 * The file hash of the banner image the server configuration names, or null.
	 */
	public static String getBannerImageHash() {
		// Null when no system configuration is available, which gives a null hash.
		Configuration configuration = UiEngine.getSystemConfiguration();
		return configuration != null ? configuration.getBannerImage() : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		adLayout = new AdLayout(getActivity());
		// Null when the fragment was made with the no-argument constructor and never given
		// arguments; the layout then gets neither position nor window.
		if (getArguments() != null) {
			// The position is part of the key the window's ads are stored under, so it is set first.
			adLayout.setPosition(getArguments().getInt(BUNDLE_KEY_POSITION));
			// The stored window may be null, and that null is passed on as it is.
			adLayout.setUpMazAd((MazAdsExtendedWindowDTO) getArguments().getSerializable(BUNDLE_KEY_AD_WINDOW));
		}
		return adLayout;
	}

	/**
	 * The ads of this fragment's window have arrived. Before the view exists there is nothing to
	 * do: onCreateView finds them.
	 */
	public void onAdsReceived() {
		if (adLayout != null) {
			adLayout.setUpMazAd();
		}
	}
}
