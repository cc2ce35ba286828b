/*
 * Sets up the process at startup, in this order: the Engine is initialized, its cached data is
 * checked, the stored language is applied, the client type is copied from the cached Configuration
 * into Consts, and finally UiEngine is initialized. It also logs low-memory events, creates a
 * Google Analytics tracker on first request, and gives access to a LeakCanary RefWatcher through a
 * static getter.
 */
package com.dalrodor.teldetra.android.view;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.Engine;
import com.dalrodor.teldetra.android.controller.LogManager;
import com.dalrodor.teldetra.android.controller.apps.AppClient;
import com.dalrodor.teldetra.android.controller.managers.CachingManager;
import com.dalrodor.teldetra.android.model.Configuration;
import com.dalrodor.teldetra.android.model.Consts;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.squareup.leakcanary.RefWatcher;

import net.cysalix.android.common.view.CTApplication;

public class TeldetraApplication extends CTApplication {

	private Tracker googleTracker;

	// ----- for LeakCanary ----- //
	private RefWatcher refWatcher;
	/**
	 * Any Context from this app works, because it goes through the application context. The cast
	 * fails if the application object is not a TeldetraApplication.
	 */
	public static RefWatcher getRefWatcher(Context context) {
		TeldetraApplication application = (TeldetraApplication) context.getApplicationContext();
		return application.refWatcher;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// init engine
		Engine.initialize(this);

		// validate configuration cached data
		Engine.validateCachedData(this);

		// and set app language directly
		Engine.setApplicationLanguage(this, Engine.getAppConfiguration().getLanguage());
		
		// set the app client type
		Configuration configuration = CachingManager.getInstance().loadConfiguration();

		// Only four client types are copied into Consts. When no Configuration is cached, or it
		// holds another client, Consts keeps its current value.
		if (configuration != null && configuration.getAppClient() == AppClient.CLIENT_OOREDOO) {
			Consts.setAPP_CLIENT(AppClient.CLIENT_OOREDOO);
		}
		else if (configuration != null && configuration.getAppClient() == AppClient.CLIENT_TELDETRA) {
			Consts.setAPP_CLIENT(AppClient.CLIENT_TELDETRA);
		}
		else if (configuration != null && configuration.getAppClient() == AppClient.CLIENT_ISLAMEYAT) {
			Consts.setAPP_CLIENT(AppClient.CLIENT_ISLAMEYAT);
		}
		else if (configuration != null && configuration.getAppClient() == AppClient.CLIENT_WIND) {
			Consts.setAPP_CLIENT(AppClient.CLIENT_WIND);
		}

		// init UI engine
		UiEngine.initialize(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		// Each low-memory callback records a LOW_MEMORY event.
		LogManager.logEvent("LOW_MEMORY");
	}

	/**
	 * The method is synchronized, so callers racing on first use share one tracker. Later calls
	 * return the cached one.
	 */
	public synchronized Tracker getGoogleTracker() {
		if (googleTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			googleTracker = analytics.newTracker(LogManager.GOOGLE_ANALYTICS_PROPERTY_ID);
		}
		return googleTracker;
	}
}
