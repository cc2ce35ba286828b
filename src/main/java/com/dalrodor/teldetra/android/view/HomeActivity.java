/*
 * Home screen activity that builds a vertical list of category fragments from the cached home
 * category collection, with ad fragments between them, and then downloads each category's items in
 * background operations. Each result comes back through handleRequestFinished. If the cache is
 * empty, it runs one startup request and then falls back to a retry view. It also fetches ad
 * window lists, refreshes playlists and watches the splash startup operation to start a silent
 * login. When the app client configuration changes it restarts itself. The category-to-fragment
 * map, the ad fragment list and the needToRedraw flag tie these steps together.
 */
package com.dalrodor.teldetra.android.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.AppStartupOperation;
import com.dalrodor.teldetra.android.controller.Engine;
import com.dalrodor.teldetra.android.controller.LogManager;
import com.dalrodor.teldetra.android.controller.backend.AdsOperations.GetAdForSpecificWindowConstrained;
import com.dalrodor.teldetra.android.controller.backend.AdsOperations.GetAllBaseWindows;
import com.dalrodor.teldetra.android.controller.backend.AdsOperations.GetAllExtendedWindows;
import com.dalrodor.teldetra.android.controller.backend.AuthenticateUserOperation;
import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.backend.playlistOperations.ListPlaylistOperation;
import com.dalrodor.teldetra.android.controller.backend.robocon.DownloadCollectionOperation;
import com.dalrodor.teldetra.android.controller.managers.AdsManager;
import com.dalrodor.teldetra.android.controller.managers.CachingManager;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.controller.player.PlayerManager;
import com.dalrodor.teldetra.android.model.Configuration;
import com.dalrodor.teldetra.android.model.GuideScreens;
import com.dalrodor.teldetra.android.model.MazAdApplicableScreensEnum;
import com.dalrodor.teldetra.android.model.MazAdsExtendedWindowDTO;
import com.dalrodor.teldetra.android.model.User;
import com.dalrodor.teldetra.android.model.log.LogMessage;
import com.dalrodor.teldetra.android.model.robbocon.CategoryCollection;
import com.dalrodor.teldetra.android.model.robbocon.CategoryInfo;
import com.dalrodor.teldetra.android.model.robbocon.Collection;
import com.dalrodor.teldetra.android.model.robbocon.CollectionCachingInfo;
import com.dalrodor.teldetra.android.model.robbocon.HomeCollectionInfo;
import com.dalrodor.teldetra.android.view.fragments.CategoryFragment;
import com.dalrodor.teldetra.android.view.fragments.HomeAddFragment;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.teldetra.config.AppsConfig;
import com.s2c.android.bitmaploader.ImageLoaderManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.FontUtils;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

public class HomeActivity extends TeldetraBaseActivity implements PlayerManager.PlayerObserver, View.OnClickListener, RequestObserver, Session.StatusCallback {
	private static final String TAG = "HomeActivity";
	/**
	 * Request ids for the email and Facebook silent logins; handleRequestFinished uses them to
	 * route login results to handlePremiumBundlesVisibility.
	 */
	private static Integer REQUEST_ID_SILENT_LOGIN = 10;
	private static Integer REQUEST_ID_SILENT_LOGIN_FB = 11;
	public static final Integer REQUEST_ID_GET_PLAYLISTS = 12;
	/**
	 * Guards openSearch so the search screen is not started twice from repeated taps; onResume
	 * sets it back to false.
	 */
	public boolean SEARCH_OPENED = false;
	/**
	 * Links each non-BROWSE category to its fragment so a download result, matched by its
	 * CategoryInfo request id, reaches the right fragment; init replaces it with a new map.
	 */
	private HashMap<CategoryInfo, CategoryFragment> categoryFragmentMap;
	private ImageView imageViewHomeFormMenu;
	private ImageView imageViewHomeSearch;
	private RelativeLayout relativeLayoutHomeFormMainContent;
	private RelativeLayout relativeLayoutHomeFormHelper;
	private CategoryCollection homeCategories;
	/**
	 * Blurred snapshot of the main content, made by openSearch just before the search screen
	 * starts; being static, it is held by the class rather than by this instance.
	 */
	public static BitmapDrawable bitmapDrawableHomeBlurred;
	private TextView mTextViewTryAgain;
	/**
	 * Teldetra ad fragments added by inflateHomeCategories; setupHomeAdsFragment notifies each of
	 * them when ad checksums arrive.
	 */
	private List<HomeAddFragment> homeAds;
	private boolean isUiInitialized = false;
	public static final Integer REQUEST_ID_STARTUP_OPERATION = 1;
	private TextView textViewHomeNotificationsUnreadNumber;
	private Handler handler;
	/**
	 * Set by launchGetAdsOperationIfNeeded when no extended ad windows are stored yet; onResume
	 * then restarts the activity once that request has succeeded, so the list is rebuilt with ads.
	 */
	private boolean needToRedraw = false;

	public HomeActivity() {
		super(R.layout.home_layout, true, true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Restart only after the extended windows request has succeeded; until then the flag
			// stays set and each resume checks again.
			if (needToRedraw && GetAllExtendedWindows.isReqSucceeded) {
				Logger.instance().v("TeldetraTest", "need to redraw restart", false);
				Utilities.restartActivity(this);
				// The flag is cleared and the method returns, so the cache check and badge update
				// are skipped for an activity that is being restarted.
				needToRedraw = false;
				return;
			}
			// tracking banner impression
			String bannerImageUrl = ImageLoaderManager.getBannerImageUrl(HomeAddFragment.getBannerImageHash(), null);
			// A banner impression is logged on every resume, including resumes that return from
			// other screens.
			LogManager.logEvent("BANNER_DISPLAYED", null, bannerImageUrl);
			File cacheFile = Engine.DataFolder.COLLECTION_CACHE;
			CategoryCollection homeCategories = (CategoryCollection) CachingManager.getInstance() .loadCollection(new CollectionCachingInfo(CategoryCollection.class,
					new HomeCollectionInfo()));
			Logger.instance().v(TAG, "On Resume- Exists? " + cacheFile.exists() + " Length: " + cacheFile.length() + " isUiInitialized? " + isUiInitialized
					+ " Files: " + cacheFile.listFiles().length + " coll? " + (homeCategories != null ? homeCategories.getCategoryList() : "Null categories"), false);
			// Rebuilds the screen when the cache folder has no files or the cached home collection
			// is missing or empty, so a cache cleared while paused does not leave a blank list.
			if (cacheFile.listFiles().length == 0 || homeCategories == null || homeCategories.getCategoryList() == null || homeCategories.getCategoryList().size() == 0) {
				// Posting defers init until after onResume has finished, instead of rebuilding
				// fragments in the middle of the resume callback.
				handler.post(new Runnable() {
					@Override
					public void run() {
						init();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		SEARCH_OPENED = false;
		// The badge is shown only for a positive count; with zero it is hidden, although its text
		// is still set to 0.
		if (UserManager.getInstance().getNumberOfUnreadNotifications() > 0) {
			textViewHomeNotificationsUnreadNumber.setVisibility(View.VISIBLE);
		} else {
			textViewHomeNotificationsUnreadNumber.setVisibility(View.GONE);
		}

		textViewHomeNotificationsUnreadNumber.setText(Integer.toString(UserManager.getInstance().getNumberOfUnreadNotifications()));
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		// A changed app client restarts the activity instead of building the UI; restartActivity
		// clears the flag first, so the new instance takes the else branch.
		if (UiEngine.isAPPClientChanged()) {
			restartActivity();
		} else {
			getWindow().setBackgroundDrawable(AppsConfig.getHomeBg(this));
			// onResume posts init to this handler, so it must be created here before the first
			// resume.
			handler = new Handler();
			mTextViewTryAgain = (TextView) findViewById(R.id.homePageEmptyDataReload);
			imageViewHomeFormMenu = (ImageView) findViewById(R.id.imageViewHomeFormMenu);
			imageViewHomeSearch = (ImageView) findViewById(R.id.imageViewHomeSearch);
			relativeLayoutHomeFormHelper = (RelativeLayout) findViewById(R.id.relativeLayoutHomeFormHelper);
			relativeLayoutHomeFormMainContent = (RelativeLayout) findViewById(R.id.relativeLayoutHomeFormMainContent);
			textViewHomeNotificationsUnreadNumber = (TextView) findViewById(R.id.textViewHomeNotificationsUnreadNumber);
			textViewHomeNotificationsUnreadNumber.setTypeface(UiEngine.Fonts.HELVETICA_NEUE_LIGHT);
			init();
			// This runs after init, so the ad windows request starts only once the first inflate
			// has already been done without them; needToRedraw covers that gap.
			launchGetAdsOperationIfNeeded();
		}
	}

	/**
	 * check if ads all windows list is in local storage , if no call webservice
	 * to retrive all windows
	 */
	private void launchGetAdsOperationIfNeeded() {
		// Runs only when no extended windows are stored and no earlier request has succeeded.
		// Setting needToRedraw makes the next resume after success restart the screen with ads.
		if (AdsManager.getInstance().getAdsExtendedWindowDTOList().size() <= 0 && !GetAllExtendedWindows.isReqSucceeded) {
			Logger.instance().v("TeldetraTest", "need to redraw", false);
			needToRedraw = true;
			// An operation already running under the same request id is reused, so repeated
			// creates do not start duplicate downloads.
			GetAllExtendedWindows getExtendedAdsOperation = (GetAllExtendedWindows) BaseOperation.getActiveOperationByRequestId(GetAllExtendedWindows.REQUEST_ID_GET_EXTENDED_ADS);
			if (getExtendedAdsOperation == null) {
				getExtendedAdsOperation = new GetAllExtendedWindows(GetAllExtendedWindows.REQUEST_ID_GET_EXTENDED_ADS, false, this);
				getExtendedAdsOperation.execute();
			}
			// Base windows are requested only inside this block, that is, only while the extended
			// windows are also missing, and only if no earlier base request succeeded.
			if (!(AdsManager.getInstance().getAdsBaseWindowDTOList().size() > 0)) {
				if (!GetAllBaseWindows.isReqSucceeded) {
					GetAllBaseWindows getBaseAdsOperation = (GetAllBaseWindows) BaseOperation.getActiveOperationByRequestId(GetAllBaseWindows.REQUEST_ID_GET_BASE_ADS);
					if (getBaseAdsOperation == null) {
						getBaseAdsOperation = new GetAllBaseWindows(GetAllBaseWindows.REQUEST_ID_GET_BASE_ADS, false, this);
						getBaseAdsOperation.execute();
					}
				}
			}
		}
	}

	private void init() {
		Logger.instance().v(TAG, "iNit? Initlized", false);
		isUiInitialized = true;
		if (UserManager.getInstance().getNumberOfUnreadNotifications() > 0) {
			textViewHomeNotificationsUnreadNumber.setVisibility(View.VISIBLE);
		} else {
			textViewHomeNotificationsUnreadNumber.setVisibility(View.GONE);
		}
		textViewHomeNotificationsUnreadNumber.setText(Integer.toString(UserManager.getInstance().getNumberOfUnreadNotifications()));

		// A new map and list on each init mean fragments from an earlier init are no longer looked
		// up or notified.
		categoryFragmentMap = new HashMap<CategoryInfo, CategoryFragment>();
		FontUtils.setCustomFont(relativeLayoutHomeFormHelper, UiEngine.Fonts.SourceSansProRegular);
		homeAds = new ArrayList<HomeAddFragment>();

		// The guide overlay appears once: the first time, the opened flag is saved as true, and
		// later inits hide the overlay.
		GuideScreens guideScreensHelpInfo = UserManager.getInstance().loadHelpInfo();
		if (!guideScreensHelpInfo.isHomeGuideOpened()) {
			relativeLayoutHomeFormHelper.setVisibility(View.VISIBLE);
			guideScreensHelpInfo.setHomeGuideOpened(true);
			UserManager.getInstance().saveHelpInfo(guideScreensHelpInfo);
		} else {
			relativeLayoutHomeFormHelper.setVisibility(View.GONE);
		}
		configureOnClickListeners();
		// true allows one startup request if the cache is empty; that request's result calls back
		// with false, which prevents a loop of requests.
		completeScreenConstruction(true);
		// The social feed is refreshed only for accounts linked to Facebook.
		if (UserManager.getInstance().getUserAccount() != null && UserManager.getInstance().getUserAccount().getIsFacebookConnected()) {
			UserManager.getInstance().updateRecentSocialFeed(HomeActivity.this);
		}
		// get latest playlists from server
		new ListPlaylistOperation(REQUEST_ID_GET_PLAYLISTS, false, this).execute();
		// If the splash startup operation is still running, this activity subscribes to it, so its
		// completion reaches handleRequestFinished and can trigger the silent login check.
		TeldetraBaseOperation startupOperation = (TeldetraBaseOperation) TeldetraBaseOperation.getActiveOperationByRequestId(SplashActivity.REQUEST_ID_START_UP_OPERATION);
		if (startupOperation != null) {
			startupOperation.addRequestObserver(this);
		}

	}

	/**
	 * With true, an empty cache starts a startup operation whose result calls back here with
	 * false. A second empty result then shows the retry view instead of starting another request.
	 */
	private void completeScreenConstruction(boolean isLoadCategoriesWhenEmpty) {
		try {
			// If loading throws, the field keeps its previous value, and the finally block decides
			// from whatever the field then holds.
			homeCategories = (CategoryCollection) CachingManager.getInstance().loadCollection(new CollectionCachingInfo(CategoryCollection.class, new HomeCollectionInfo()));
		} catch (Exception e) {
			e.printStackTrace();
			LogManager.error(LogMessage.create("unexpected error while completeScreenConstruction for HomeActivity"), e);
		} finally {
			// With categories present, the fragments are created first so that download results
			// have a mapped fragment to land in.
			if (homeCategories != null && homeCategories.getCategoryList() != null && homeCategories.getCategoryList().size() > 0) {
				mTextViewTryAgain.setVisibility(View.GONE);
				inflateHomeCategories();
				// download the data after creating the fragments
				loadHomeCategoryData();
			} else {
				if (isLoadCategoriesWhenEmpty) {
					// get latest home categories from server.
					new AppStartupOperation(REQUEST_ID_STARTUP_OPERATION, true, this).addRequestObserver(this).execute();
				} else {
					// show retry button view for the user to retry loading Home Categories
					mTextViewTryAgain.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	private void loadHomeCategoryData() {
		// One download per category in list order; loadHomeCategoriesData skips BROWSE categories.
		for (int i = 0; i < homeCategories.getCategoryList().size(); i++) {
			CategoryInfo catInfo = homeCategories.getCategoryList().get(i);
			loadHomeCategoriesData(catInfo);
		}
	}

	private void loadHomeCategoriesData(CategoryInfo catInfo) {
		// BROWSE categories get no fragment in inflateHomeCategories, so nothing is downloaded for
		// them.
		if (catInfo.getItemsType() != CategoryInfo.ItemType.BROWSE) {
			// Puts an existing fragment into its loading state, which matters when this runs from
			// the reload button after a failure.
			if (categoryFragmentMap.containsKey(catInfo))
				categoryFragmentMap.get(catInfo).onLoadingContent();
			CollectionCachingInfo categoryCachingInfo = new CollectionCachingInfo(catInfo.getItemsCollectionClass(), catInfo, 24);
			// The operation carries the CategoryInfo, and handleRequestFinished identifies
			// category results by a CategoryInfo request id to find the fragment in
			// categoryFragmentMap.
			DownloadCollectionOperation operation = new DownloadCollectionOperation(catInfo, this, categoryCachingInfo);
			operation.addRequestObserver(this);
			// From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool
			// executor is used to download all categories in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				operation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				operation.execute();
			}
		}
	}

	/*
	 * inflates home categories after retriving them from web service or cache,
	 * placing ad fragments between the category fragments.
	 */
	private void inflateHomeCategories() {
		List<CategoryInfo> homeCategoriesInfoList = homeCategories.getCategoryList();
		LinearLayout categoriesContainer = (LinearLayout) findViewById(R.id.linearLayoutHomeFormHomePageCategoriesContents);
		// Old views and old category and ad fragments are removed first, so calling this again,
		// for example from a second init, does not duplicate the list.
		categoriesContainer.removeAllViews();
		FragmentTransaction fragmentTransaction;
		FragmentManager fragmentManager = getSupportFragmentManager();
		List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
		fragmentTransaction = fragmentManager.beginTransaction();
		for (Fragment fragment : fragmentList) {
			if (fragment instanceof CategoryFragment || fragment instanceof HomeAddFragment) {
				fragmentTransaction.remove(fragment);
			}
		}
		fragmentTransaction.commit();
		// For each position the optional ad fragment is added before the category fragment. With
		// Google or banner ads and three categories, the order is category 0, ad, category 1,
		// category 2.
		for (int i = 0; i < homeCategoriesInfoList.size(); i++) {
			// Google ads, banner type or a banner image: one ad fragment after the first category,
			// otherwise the Teldetra ad configured for this position
			if (UiEngine.getSystemConfiguration().getAdsType() != null && (UiEngine.getSystemConfiguration().getAdsType().equals(Configuration.AdsType.GOOGLE_ADS) || UiEngine.getSystemConfiguration().getAdsType().equals(Configuration.AdsType.BANNER)
					|| !Utilities.isNullString(HomeAddFragment.getBannerImageHash()))) {
				if (i == 1) {
					fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.add(R.id.linearLayoutHomeFormHomePageCategoriesContents, new HomeAddFragment());
					fragmentTransaction.commit();
				}
			} else {
				// Teldetra ads are keyed by category index. An ad found for index i is added above
				// category i.
				MazAdsExtendedWindowDTO mazAd = getTeldetraAd(i);
				// A Teldetra ad is added above category i only when the home ads map has an entry
				// for i.
				if (mazAd != null) {
					String requestId = AdsManager.getAdsCheckSumMapKey(MazAdApplicableScreensEnum.HOME_CATEGORIES, i);
					List<String> checkSumList = AdsManager.getInstance().getAdsCheckSumList(AdsManager.getInstance().getAdsCheckSumMap().get(requestId));
					// Checksums are fetched only when none are stored under this key. The request
					// id begins with the HOME_CATEGORIES name, which is how handleRequestFinished
					// recognises the reply.
					if (checkSumList == null) {
						GetAdForSpecificWindowConstrained getAds = new GetAdForSpecificWindowConstrained(requestId, false, this, MazAdApplicableScreensEnum.HOME_CATEGORIES, mazAd.getId(), null, null);
						getAds.addRequestObserver(this);
						getAds.execute();
					}
					// The fragment is added even before its checksums arrive; setupHomeAdsFragment
					// tells it once they do.
					HomeAddFragment homeAd = new HomeAddFragment(mazAd, i);
					homeAds.add(homeAd);
					fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.add(R.id.linearLayoutHomeFormHomePageCategoriesContents, homeAd);
					fragmentTransaction.commit();
				}
			}
			// Each category gets its own transaction, so the fragments stay in the same order as
			// the ad and category additions above.
			fragmentTransaction = fragmentManager.beginTransaction();
			if (homeCategoriesInfoList.get(i).getItemsType() != CategoryInfo.ItemType.BROWSE) {
				String categoryName = homeCategoriesInfoList.get(i).getName();
				// Only the first category receives the home_upper_layer_height dimension as its
				// second argument; every other category gets 0.
				CategoryFragment categoryFragment = CategoryFragment.newCategoryFragment(categoryName, i == 0 ? (int) getResources().getDimension(R.dimen.home_upper_layer_height) : 0);
				fragmentTransaction.add(R.id.linearLayoutHomeFormHomePageCategoriesContents, categoryFragment);
				fragmentTransaction.commit();
				categoryFragmentMap.put(homeCategoriesInfoList.get(i), categoryFragment);
			}
		}
	}

	/**
	 * @param position
	 * @return ads for position
	 */
	private MazAdsExtendedWindowDTO getTeldetraAd(int position) {
		HashMap<Integer, MazAdsExtendedWindowDTO> homeAdsMap = AdsManager.getInstance().getHomeAdsMap();
		Logger.instance().v("Home-Ads", "Map: " + homeAdsMap, false);
		// Returns null when no ad is configured for the position; inflateHomeCategories then adds
		// no ad there.
		return homeAdsMap.containsKey(position) ? homeAdsMap.get(position) : null;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		// The menu key opens the side menu and reports the event as handled; every other key goes
		// to the base class.
		case KeyEvent.KEYCODE_MENU:
			openMenu();
			handled = true;
			break;
		default:
			handled = super.onKeyUp(keyCode, event);
			break;
		}
		return handled;
	}

	@Override
	protected boolean hasHelpScreen() {
		// Lets the base activity offer the help screen, which showHelpScreen displays by revealing
		// the guide overlay again.
		return true;
	}

	@Override
	protected void showHelpScreen() {
		relativeLayoutHomeFormHelper.setVisibility(View.VISIBLE);
	}

	private void configureOnClickListeners() {
		mTextViewTryAgain.setOnClickListener(this);
		relativeLayoutHomeFormHelper.setOnClickListener(this);
		imageViewHomeFormMenu.setOnClickListener(this);
		imageViewHomeSearch.setOnClickListener(this);
	}

	@Override
	protected boolean isImageFetcherMemoryCacheEnabled() {
		// disable memory caching in Home Activity
		return false;
	}

	private void openSearch() {
		// The lock together with the flag keeps a second call from taking a snapshot and starting
		// the search screen while the first call is still under way.
		synchronized (this) {
			if (!SEARCH_OPENED) {
				// change home screen to blurred screen cshot than go to the
				// search screen
				relativeLayoutHomeFormMainContent.setDrawingCacheEnabled(true);
				Bitmap bitmap = relativeLayoutHomeFormMainContent.getDrawingCache();
				if (bitmap != null) {
					// The snapshot is shrunk sixteenfold before blurring to keep the blur cheap.
					// For example, 1080x1920 becomes 67x120, because integer division drops the
					// half.
					bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 16, bitmap.getHeight() / 16, true);
					bitmap = BlurImage.fastblur(this, bitmap, 3);
				}
				// Falls back to the app background when the drawing cache or the blur produced no
				// bitmap.
				if (bitmap == null)
					bitmap = UiEngine.Bitmaps.APP_BACKGROUND;
				bitmapDrawableHomeBlurred = new BitmapDrawable(bitmap);

				Intent startSearchActivity = new Intent(HomeActivity.this, SearchActivity.class);
				startSearchActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				SEARCH_OPENED = true;
				startActivity(startSearchActivity);
				overridePendingTransition(R.anim.activity_sliding_enter_from_left, R.anim.no_change);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void handleRequestFinished(Object requestId, Throwable error, Object resultObject) {
		// Results that arrive after the activity has started finishing or has been destroyed are
		// dropped.
		if (isFinishing() || isActivityDestroyed())
			return;
		if (requestId instanceof String) {
			// Ad checksum replies: on success the list is stored under its request id and the ad
			// fragments are notified; on error the method returns without passing the reply on.
			if (((String) requestId).startsWith(MazAdApplicableScreensEnum.HOME_CATEGORIES.toString())) {
				if (error == null) {
					AdsManager.getInstance().getAdsCheckSumMap().put((String) requestId, (List) resultObject);
					setupHomeAdsFragment();
				} else {
					return;
				}
			}
		}
		if (requestId == REQUEST_ID_SILENT_LOGIN || requestId == REQUEST_ID_SILENT_LOGIN_FB) {
			if (error == null) {
				handlePremiumBundlesVisibility();
			}
		}
		// Playlist and category results are handled only here; every other request also goes to
		// the base activity's handler.
		if (requestId != REQUEST_ID_GET_PLAYLISTS && !(requestId instanceof CategoryInfo)) {
			super.handleRequestFinished(requestId, error, resultObject);
		}
		if (requestId instanceof CategoryInfo && !isFinishing()) {
			if (categoryFragmentMap.containsKey(requestId)) {
				CategoryFragment categoryFragment = categoryFragmentMap.get(requestId);
				if (error == null) {
					if (categoryFragment != null && getMediaPlayerService() != null) {
						categoryFragment.setItemsCollection((Collection) resultObject, getMediaPlayerService());
					}
				} else {
					// A failed download puts the fragment into its failure view; its reload
					// control later calls onClick with the CategoryInfo as tag.
					categoryFragment.onFailingGetContent((CategoryInfo) requestId, this);
				}
			}
		} else if (requestId == REQUEST_ID_STARTUP_OPERATION) {
			// false makes an empty result, or a failed request, show the retry view instead of
			// starting another startup request.
			completeScreenConstruction(false);
		} else if (requestId.equals(SplashActivity.REQUEST_ID_START_UP_OPERATION)) {
			// Because && binds tighter than ||, silent login runs when terms need no acceptance,
			// or when the user has no premium package while the premium service is enabled.
			if (UserManager.getInstance().isUserAuthenticated()) {
				if (!UserManager.getInstance().isNeedToAcceptTermsAndConditions()
						|| UserManager.getInstance().getUserAccount().getPremiumPackage() == null && UiEngine.getSystemConfiguration().isPremiumServiceEnabled()) {
					doSilentLogin();
				}
			}
			// After the splash startup finishes, a changed app client asks the user to restart
			// instead of restarting straight away.
			if (UiEngine.isAPPClientChanged()) {
				createRestartDialog();
			}
		}
	}

	private void doSilentLogin() {
		User user = UserManager.getInstance().getUserAccount();
		// Email accounts sign in again with the stored credentials. Facebook accounts use the
		// stored token, or open a session when there is none. Any other login type does nothing.
		if (user != null && user.getLoginType() == AuthenticateUserOperation.AuthenticationMethod.SIGN_IN) {
			AuthenticateUserOperation silentLogin = new AuthenticateUserOperation(REQUEST_ID_SILENT_LOGIN, user.getEmail(), user.getPassword(), HomeActivity.this, false);
			silentLogin.addRequestObserver(HomeActivity.this);
			silentLogin.execute();
		} else if (user != null && user.getLoginType() == AuthenticateUserOperation.AuthenticationMethod.SIGN_IN_FACEBOOK) {
			if (Utilities.isNullString(user.getFbAccessToken())) {
				// Opening the session reports back through call, which then authenticates with the
				// new session's token.
				Session.openActiveSession(HomeActivity.this, true, HomeActivity.this);
			} else {
				AuthenticateUserOperation authenticateUserOperation = new AuthenticateUserOperation(REQUEST_ID_SILENT_LOGIN_FB, user.getFbAccessToken(), HomeActivity.this, false);
				authenticateUserOperation.addRequestObserver(HomeActivity.this);
				authenticateUserOperation.execute();
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drawables are unbound after super.onDestroy so the views of this screen release their
		// bitmaps.
		unbindDrawables(findViewById(R.id.layoutMainContainerHome));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textViewReloadCategoryFragment:
			// The reload control carries its CategoryInfo as the view tag, so only that category
			// is downloaded again.
			CategoryInfo categoryInfo = (CategoryInfo) v.getTag();
			loadHomeCategoriesData(categoryInfo);
			break;
		case R.id.imageViewHomeFormMenu:
			openMenu();
			break;
		case R.id.imageViewHomeSearch:
			openSearch();
			break;
		case R.id.homePageEmptyDataReload:
			// Retry runs the startup request again; its result reaches
			// completeScreenConstruction(false), so a second empty result just shows this view
			// again.
			new AppStartupOperation(REQUEST_ID_STARTUP_OPERATION, true, this).addRequestObserver(this).execute();
			break;
		case R.id.relativeLayoutHomeFormHelper:
			// Tapping the guide overlay dismisses it.
			relativeLayoutHomeFormHelper.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	/**
	 * Tells every Teldetra ad fragment created in inflateHomeCategories that ad checksums have
	 * arrived.
	 */
	void setupHomeAdsFragment() {
		// Only fragments listed by the latest inflateHomeCategories call are notified.
		for (HomeAddFragment homeAd : homeAds) {
			homeAd.onAdsReceived();
		}
	}

	private void createRestartDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.configuration_changed).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// Restarts only when the user confirms the dialog.
				restartActivity();
			}

		});
		// Create the AlertDialog object and show it
		builder.create().show();

	}

	private void restartActivity() {
		Logger.instance().v("Homeactivity", "Home restarted", false);
		// The flag is cleared before restarting, so the new instance's doOnCreate builds the
		// screen rather than restarting again.
		UiEngine.setAPPClientChanged(false);
		UiEngine.recycleAppBitmaps();
		// App bitmaps are recycled and UiEngine is initialised again before the restart, so the
		// new instance uses the updated configuration.
		UiEngine.initialize(this);
		Utilities.restartActivity(this);
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		// The callback is removed once the session is open, so later state changes do not send a
		// second authentication.
		if (session.isOpened()) {
			Session.getActiveSession().removeCallback(this);
			AuthenticateUserOperation authenticateUserOperation = new AuthenticateUserOperation(REQUEST_ID_SILENT_LOGIN_FB, session.getAccessToken(), HomeActivity.this, false);
			authenticateUserOperation.addRequestObserver(HomeActivity.this);
			authenticateUserOperation.execute();
		} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
			// A user cancel shows nothing. Other failures show the exception text, or a generic
			// failure message, when connected, and a no-network message when offline.
			if (!(exception instanceof FacebookOperationCanceledException)) {
				Session.getActiveSession().removeCallback(this);
				if (Utilities.isConnected(HomeActivity.this)) {
					Toast.makeText(HomeActivity.this, exception.getLocalizedMessage() != null ? exception.getLocalizedMessage() : getString(R.string.login_options_facebook_login_failed), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(HomeActivity.this, R.string.no_network_connection_toast, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/****************FMA********************/
	boolean isFMAInstalled() {
		PackageManager pm = getPackageManager();
		boolean app_installed = false;
		try {
			// getApplicationInfo throws NameNotFoundException when the package is not installed,
			// which leaves the result false.
			pm.getApplicationInfo("com.fiksu.fma.android", 0);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Support");

		// Checked on every post-create, so the non-cancelable dialog appears each time the
		// activity is created while the package is missing; "Maybe later" only closes it.
		if (!isFMAInstalled()) {
			builder.setMessage("Download this app to get future updates");
			builder.setCancelable(false);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface di, int which) {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setData(Uri.parse("http://smarturl.it/freemyapp"));
					startActivity(marketIntent);
				}
			});

			builder.setNegativeButton("Maybe later", null);
			builder.create().show();
		}
	}


}
