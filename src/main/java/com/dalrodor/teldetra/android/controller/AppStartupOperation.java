/*
 * Runs the startup work on the operation's worker path. doMain first fetches the system
 * configuration from the server, and falls back to the cached copy if that fails. It then restores
 * the unread-notification count from the cache. Next it loads the cached home category collection
 * and downloads a new one when the cache is missing, empty, stale or has no browse category. The
 * static flags are shared with other code: isOperationInProgress is set by the constructor and
 * cleared when doMain finishes or handles a failure, and isOperationSuccessCalled records the
 * outcome.
 */
package com.dalrodor.teldetra.android.controller;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.AdsOperations.GetAllBaseWindows;
import com.dalrodor.teldetra.android.controller.backend.AdsOperations.GetAllExtendedWindows;
import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.backend.robocon.JSONConverter;
import com.dalrodor.teldetra.android.controller.managers.CachingManager;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.Configuration;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.robbocon.CategoryCollection;
import com.dalrodor.teldetra.android.model.robbocon.CategoryInfo;
import com.dalrodor.teldetra.android.model.robbocon.CollectionCachingInfo;
import com.dalrodor.teldetra.android.model.robbocon.HomeCollectionInfo;
import com.dalrodor.teldetra.android.view.UiEngine;
import com.teldetra.config.AppsConfig;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStartupOperation extends TeldetraBaseOperation<Void> {

	public static boolean isOperationInProgress   = false;
	public static boolean isOperationSuccessCalled  = false;
	
	public AppStartupOperation(Object requestId, boolean isShowWaitingDialog, Context context) {
		super(requestId, isShowWaitingDialog, context);
		// Set in the constructor rather than in doMain, so the flag is raised as soon as the
		// operation exists, before it runs.
		isOperationInProgress = true;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	public Void doMain() throws Exception {
		
		Logger.instance().v("AppStartup-Operation", "^^ Startup operation called - doMain() ^^", false);
		CategoryInfo browsingCat = null;
						
		CachingManager cachingManager = CachingManager.getInstance();

		// The same caching info drives the load, the freshness check and the save below, so all
		// three refer to one cache entry.
		CollectionCachingInfo cachingInfo = new CollectionCachingInfo (CategoryCollection.class, new HomeCollectionInfo (), 
				24);
		
		// Failures inside are caught by getSystemConfiguration itself, which installs the cached
		// configuration instead, so the category steps still run.
		getSystemConfiguration();
		
		// Load the number of unread notifications
		loadNumberOfUnreadNotificationsFromCache();

		CategoryCollection currentDataStructure = (CategoryCollection)cachingManager.loadCollection(cachingInfo);
		
		if (currentDataStructure != null)
		{
			browsingCat = currentDataStructure.findCategoryByType(CategoryInfo.ItemType.BROWSE); 
		}
		
		//all conditions for downloading it again
		if ((currentDataStructure == null) || (browsingCat == null)
			|| (currentDataStructure != null && currentDataStructure.getCategoryList().size() == 0)
			|| (cachingManager.isCollectionCachedAndNotExpired(cachingInfo) == false))
		{
			try 
			{
				CategoryCollection gottenCollection = downloadHomePageCategoryList();
				currentDataStructure = gottenCollection;
				browsingCat= gottenCollection.findCategoryByType(CategoryInfo.ItemType.BROWSE);
				
				if (browsingCat == null)
				{
					LogManager.error("there is no category of type browsing");
				}
				
				cachingManager.saveCollection(cachingInfo, gottenCollection);	
			} 
			catch (Exception e) 
			{
				isOperationInProgress 	= 	false;
				isOperationSuccessCalled 	=	false;
				
				// A failed download is rethrown only when there is nothing usable to show. With a
				// non-empty cached collection the error is swallowed, and the method goes on with
				// the cached data and its browse category.
				if (currentDataStructure == null || currentDataStructure.getCategoryList().size() == 0)
				{
					throw e;
				}
			}
		}
		
		// browsingCat stays null when neither the cache nor the download has a BROWSE category;
		// then the engine and the stored browse id are left as they were.
		if (browsingCat != null)
		{
			Engine.setRoboconBrowsingCatId(browsingCat.getCatId());
			CachingManager.getInstance().saveBrowsingId(browsingCat.getCatId());
		}

		isOperationInProgress 	= 	false;
		isOperationSuccessCalled 	=	true;
		return null;
	}
	
	private void loadNumberOfUnreadNotificationsFromCache()
	{
		int numUnreadNoti = CachingManager.getInstance().loadNumberOfUnreadNotifications();
		UserManager.getInstance().setNumberOfUnreadNotifications(numUnreadNoti);
	}
	
	/**
	 * Runs both ad operations' doMain directly and in sequence on the current thread, base windows
	 * first, instead of scheduling them as separate operations.
	 */
	private void getAds() throws Throwable
	{
		GetAllBaseWindows getBaseAds = new GetAllBaseWindows(GetAllBaseWindows.REQUEST_ID_GET_BASE_ADS, false, context);        	
		getBaseAds.doMain();
        
		GetAllExtendedWindows getExtendedWindows = new GetAllExtendedWindows(GetAllExtendedWindows.REQUEST_ID_GET_EXTENDED_ADS, false, context);
		getExtendedWindows.doMain();
	}
	
	private void getSystemConfiguration() throws Exception
	{
		try
		{
			// The preloaded-service query parameter is added only when
			// AppsConfig.PRELOADED_SERVICE_NAME is not a null string.
			String url = "https://api.music-service.example/maz-web/api/config/v2/get" + (Utilities.isNullString(AppsConfig.PRELOADED_SERVICE_NAME) ? "" : ("?preloadedServiceName=" + AppsConfig.PRELOADED_SERVICE_NAME));
			CTHttpResponse resp = doRequest(url, "GET", "application/json",Consts.addControlFieldHeaders(null), null, ServerConnection.ResponseType.RESP_TYPE_STRING);
			JSONObject json = new JSONObject((String)resp.response);
			Configuration config = JSONConverter.parseConfigurationResponse(json);
			Logger.instance().v("Config", "Config: " + resp.response, false);
			UiEngine.setSystemConfiguration(config);
			CachingManager.getInstance().saveConfiguration(config);

			// The null check comes first, because getAdsType may be null and equals is called on
			// it.
			if (config.getAdsType() != null && config.getAdsType().equals(Configuration.AdsType.INTERNAL_ADS))
			{
				try
				{
					// Ad failures are caught here, including Errors since Throwable is caught, so
					// they don't reach the outer catch and replace the fresh configuration with
					// the cached one.
					getAds();					
				} 
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Configuration conf = CachingManager.getInstance().loadConfiguration();
			UiEngine.setSystemConfiguration(conf);
		}
	}
	
	
	private CategoryCollection downloadHomePageCategoryList() throws JSONException
	{
		String url = "https://rcsl.music-service.example/rcsl/lookup?outputType=CatList";
		url = Consts.appendRobbocoDefaultParams(url);
		CTHttpResponse resp = doRoboconRequest(url, "GET", null, Consts.addRoboconControlFieldHeaders(null), null, ServerConnection.ResponseType.RESP_TYPE_STRING);
		JSONObject categoryListCollectionJSON = new JSONObject((String)resp.response);
		
		// Returns the collection already sorted by the converter; a malformed body surfaces as
		// JSONException to doMain's catch.
		return JSONConverter.parseAndSortCategoryCollection(categoryListCollectionJSON, null);
	}
}
