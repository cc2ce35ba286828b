/*
 * Splash screen that waits for both a fixed timer and the app startup request, then sends the user
 * to home or a login screen. doOnCreate resets login state, turns a shared web link from the
 * launch intent into an app-scheme link, posts the timer, and starts AppStartupOperation with this
 * activity as observer. Whichever of the timer and handleRequestFinished comes second calls
 * openMainPage, under the splashScreenTimedOut lock. The isRedirected flag keeps repeated calls
 * from redirecting twice. The timer can also leave without startup by using a cached configuration
 * and browsing id.
 */
package com.dalrodor.teldetra.android.view;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.AppStartupOperation;
import com.dalrodor.teldetra.android.controller.Engine;
import com.dalrodor.teldetra.android.controller.apps.AppManager;
import com.dalrodor.teldetra.android.controller.backend.AuthenticateUserOperation;
import com.dalrodor.teldetra.android.controller.managers.CachingManager;
import com.dalrodor.teldetra.android.controller.managers.NotificationViewManager;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.Configuration;
import com.dalrodor.teldetra.android.model.Consts;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Iterator;

import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

public class SplashActivity extends TeldetraBaseActivity implements
		Session.StatusCallback {
	/**
	 * In milliseconds, so 3000 keeps the splash up for at least three seconds.
	 */
	public static int SPLASH_TIME_OUT = 3000;
	/**
	 * Compared with equals in handleRequestFinished to recognise the startup result.
	 */
	public static String REQUEST_ID_START_UP_OPERATION = "REQUEST_ID_START_UP_OPERATION";
	private static Integer REQUEST_ID_SILENT_LOGIN = 10;
	/**
	 * Request id given to the Facebook silent-login operation created in call.
	 */
	private static Integer REQUEST_ID_SILENT_LOGIN_FB = 11;
	private Boolean readyToOpenMainPage = false;
	private ImageView imageViewLogo;
	private BitmapDrawable bitmapDrawableBG;
	/**
	 * Static, so it is shared by all instances; it is true between onPause and the next onResume.
	 */
	private static boolean isFinished = false;
	/**
	 * Stays empty unless the launch intent carried a recognised web link; openMainPage only acts
	 * on it when non-empty.
	 */
	private String teldetraSchemeSharing = "";
	private Boolean splashScreenTimedOut =  false;
	/**
	 * Set just before startActivity, so later calls to openMainPage do nothing.
	 */
	private Boolean isRedirected = false;
	/**
	 * Runs the splash timer; onDestroy drops it, so a closed splash opens nothing.
	 */
	private final Handler splashHandler = new Handler();


	AppStartupOperation appStartupOperation;
	AuthenticateUserOperation authenticateUserOperation;

	public SplashActivity() {
		super(R.layout.splash, false);
	}

	public static boolean isFinished() {
		return isFinished;
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		
		Utilities.printHashKey();
		imageViewLogo = (ImageView) findViewById(R.id.imageViewLogo);
		this.setScreenBGAndLogo();
		AuthenticateUserOperation.isEnrichmentEmailSent = false;
		UserManager.resetSilentLogin();
		Bundle bundle = getIntent().getExtras();
		Logger.instance().v("Splash-oncreate", "Bundle: " + bundle, false);
		// A launch is treated as a shared link only when the intent has both extras and a data
		// URI.
		if (bundle != null && getIntent().getData() != null) {
			for (Iterator<String> iter = bundle.keySet().iterator(); iter
					.hasNext();) {
				String key = iter.next();
				Object value = bundle.get(key);
				Logger.instance().v("Splash-oncreate",
						"Bundle: Key: " + key + " Val:" + value, false);
			}
			String targetURL = getIntent().getData().toString();
			teldetraSchemeSharing = "";
			if (!Utilities.isNullString(targetURL)){
				if (targetURL.startsWith("http://music-portal.example/ar/"))
					teldetraSchemeSharing = targetURL.replaceAll(
							"http://music-portal.example/ar/", "teldetra://");
				else if (targetURL.startsWith("http://music-portal.example/en/"))
					teldetraSchemeSharing = targetURL.replaceAll(
							"http://music-portal.example/en/", "teldetra://");
			}
			Logger.instance().v("Splash-oncreate",
					"Bundle-TargetURI: " + targetURL + " - Maz-Scheme: "+teldetraSchemeSharing, false);
		}

		splashHandler.postDelayed(new Runnable() {

			/*
			 * Showing splash screen with a timer.
			 */

			@Override
			public void run() {


				
				// Same lock as handleRequestFinished. The flag is set first, so a startup result
				// arriving after this point opens the page itself.
				synchronized (splashScreenTimedOut) {
					splashScreenTimedOut = true;
					Configuration configuration = CachingManager.getInstance().loadConfiguration();
					String browsingCatID = CachingManager.getInstance().loadBrowsingId();
					// Fallback when startup has not finished: a cached configuration with an ads
					// type plus a cached browsing id are enough to open the main page now. The
					// cached configuration is installed only if startup has not set one.
					if ((!isReadyToOpenHome()) && configuration!=null && configuration.getAdsType()!=null && !Utilities.isNullString(browsingCatID)){
						if (UiEngine.getSystemConfiguration() == null){ //In case app startup is not done or not returned the configuration
							UiEngine.setSystemConfiguration(configuration);
						}
						Engine.setRoboconBrowsingCatId(browsingCatID);
						openMainPage();
					} else if (isReadyToOpenHome()) {
						openMainPage();
					}
				}
				
			}
		}, SPLASH_TIME_OUT);

		// Started after the timer is posted. Its result arrives in handleRequestFinished under
		// REQUEST_ID_START_UP_OPERATION.
		appStartupOperation = new AppStartupOperation(
				REQUEST_ID_START_UP_OPERATION, false, SplashActivity.this);
		appStartupOperation.addRequestObserver(this).execute();

	}

	private void setScreenBGAndLogo() {
		BitmapDrawable bitmapDrawable = null;
		if (Consts.getAPP_CLIENT() != null) {
			switch (Consts.getAPP_CLIENT()) {
			case CLIENT_ISLAMIC_QATAR:
				bitmapDrawable = (BitmapDrawable) getResources().getDrawable(
						R.drawable.splash_islamna);
				imageViewLogo.setImageResource(R.drawable.splash_logo_islamic);
				break;
			case CLIENT_ISLAMIC_ALGERIA:
				bitmapDrawable = (BitmapDrawable) getResources().getDrawable(
						R.drawable.splash_islamic_algeria);
				imageViewLogo.setImageResource(R.drawable.splash_logo_islamic_algeria);
				break;
			case CLIENT_ISLAMIC_KSA:
				bitmapDrawable = (BitmapDrawable) getResources().getDrawable(
						R.drawable.splash_islamic_ksa);
				imageViewLogo.setImageResource(-1);
				break;

			case CLIENT_ISLAMEYAT:
				bitmapDrawable = (BitmapDrawable) getResources().getDrawable(
						R.drawable.islameyat_splash);
				imageViewLogo.setImageResource(-1);
				break;
			default:
				break;
			}

		}

		// Default background, used when APP_CLIENT is null or matches no case above.
		if (bitmapDrawable == null) {
			bitmapDrawable = new BitmapDrawable(getResources(),
					UiEngine.Bitmaps.APP_BACKGROUND);
		}

		this.getWindow().setBackgroundDrawable(bitmapDrawable);

	}

	// Observer methods
	@Override
	public void handleRequestFinished(Object requestId, Throwable error,
			Object resultObject) {
		Logger.instance().v("Splash-Req-Finished", "ID: " + requestId + " Err: " + error + " Res: " + resultObject, false);
		// On startup success, open at once if the timer has already fired; otherwise set the ready
		// flag so the timer opens the page.
		if ((error == null) && (requestId.equals(REQUEST_ID_START_UP_OPERATION))) {
			synchronized (splashScreenTimedOut) {
				if (splashScreenTimedOut){
					openMainPage();
				}
				readyToOpenMainPage = true;
			}
		} else if ((requestId == REQUEST_ID_SILENT_LOGIN_FB || requestId == REQUEST_ID_SILENT_LOGIN) && error != null) {
			// A failed silent login clears the active Facebook session's token information.
			if (Session.getActiveSession() != null) {
				Session.getActiveSession().closeAndClearTokenInformation();
			}
		} else {
			// Every other outcome, including a failed startup, goes to the base-class handler with
			// a runnable that finishes the splash.
			handleRequestFinished(0, error, resultObject, new Runnable() {
				public void run() {
					SplashActivity.this.finish();
				}
			});
		}
	}

	private void openMainPage() {
		if (!isRedirected){
			
			Intent i = null;
			boolean isOpenHome = false;
			// Home is chosen when the user is authenticated and either needs no terms acceptance,
			// or has no premium package while premium service is enabled. Otherwise the user goes
			// to header enrichment on the Tunisia app, or to login options.
			if (UserManager.getInstance().isUserAuthenticated()
					&& (!UserManager.getInstance()
							.isNeedToAcceptTermsAndConditions() || (UserManager.getInstance().getUserAccount().getPremiumPackage() == null && UiEngine.getSystemConfiguration().isPremiumServiceEnabled()))){
				
				// While PremiumBundlesActivity has focus, i stays null, so nothing is started and
				// isRedirected stays false.
				if (!PremiumBundlesActivity.isActivityFocused) {
					UserManager.getInstance().doSilentLogin(this,
							true);
					i = new Intent(this, HomeActivity.class);
					isOpenHome = true;
				}
			} else {
				if (AppManager.isTunisiaApp()){
					i = new Intent(this, HeaderEnrichmentActivity.class);
				}
				else i = new Intent(this, LoginOptionsActivity.class);	
			}		
			if (i != null){
				isRedirected = true;
				startActivity(i);
				// The shared link is handed to the notification handler only when home was opened,
				// after that activity has been started.
				if (!Utilities.isNullString(teldetraSchemeSharing) && isOpenHome){
					NotificationViewManager.getInstance().handleNotificationClick(SplashActivity.this, teldetraSchemeSharing);
				}
				finish();
			}
			
		}
	}

	// Facebook methods
	public void call(Session session, SessionState state, Exception exception) {
		// Facebook session callback. Once the session opens, it stops listening and runs a silent
		// login with the access token; the result returns to handleRequestFinished.
		if (session.isOpened()) {
			Session.getActiveSession().removeCallback(this);
			// execute the AsyncTask

			authenticateUserOperation = new AuthenticateUserOperation(
					REQUEST_ID_SILENT_LOGIN_FB, session.getAccessToken(), null,
					false);
			authenticateUserOperation.addRequestObserver(this);
			authenticateUserOperation.execute();
		} else if (state == SessionState.CLOSED_LOGIN_FAILED
				&& !(exception instanceof FacebookOperationCanceledException)) {
			Session.getActiveSession().removeCallback(this);
			if (Utilities.isConnected(this))
				Toast.makeText(
						SplashActivity.this,
						(exception.getLocalizedMessage() != null) ? exception
								.getLocalizedMessage()
								: getString(R.string.login_options_facebook_login_failed),
						Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(SplashActivity.this,
						R.string.no_network_connection_toast,
						Toast.LENGTH_SHORT).show();
		}
	}

	private boolean isReadyToOpenHome() {
		return readyToOpenMainPage;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bitmapDrawableBG != null) {
			bitmapDrawableBG.setCallback(null);
		}
		imageViewLogo.setImageResource(0);
		imageViewLogo.setBackgroundResource(0);

		this.imageViewLogo = null;
		bitmapDrawableBG = null;

		unbindDrawables(findViewById(R.id.layoutMainContainerSplash));

		splashHandler.removeCallbacksAndMessages(null);

		// Observers are detached so that requests finishing later do not call back into this
		// destroyed activity.
		if (authenticateUserOperation != null) {
			authenticateUserOperation.removeRequestObserver(this);
			authenticateUserOperation = null;
		}
		if (appStartupOperation != null) {
			appStartupOperation.removeRequestObserver(this);
			appStartupOperation = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isFinished = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isFinished = true;
	}

}
