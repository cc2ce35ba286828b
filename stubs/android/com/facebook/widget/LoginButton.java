/*
 * Stand-in for the Facebook SDK 3.x LoginButton (no Facebook here): a plain Button, inflatable from
 * XML, whose click opens a new active session; that login fails at once, so the callbacks that
 * follow the active session (UiLifecycleHelper) get CLOSED_LOGIN_FAILED. Its text comes from the
 * layout.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {

	private Fragment fragment;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = fragment != null ? fragment.getActivity() : (Activity) getContext();
				// Opens a session on every click, without read permissions; the SDK's LoginButton
				// instead offers to log out when a session is already open.
				Session.openActiveSession(activity, true, null);
			}
		});
	}

	/**
	 * The permissions are not asked for anywhere: there is no Facebook to ask.
	 */
	public void setReadPermissions(List<String> permissions) {
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}
}
