/*
 * Stores the application context in a static field when the application is created, for code that
 * has no context.
 */
package net.cysalix.android.common.view;

import android.app.Application;
import android.content.Context;

/**
 * Application that keeps its context for the classes that have none of their own.
 */
public class CTApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// Static, so getContext returns null before this line has run.
		context = getApplicationContext();
	}

	/**
	 * The application context, set in onCreate.
	 */
	public static Context getContext() {
		return context;
	}

}
