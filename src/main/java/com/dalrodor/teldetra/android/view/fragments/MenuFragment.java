/*
 * Runs the app's side menu: it shows the user's subscription status, a language spinner and a
 * Facebook-linked social feed in a pager that turns its own pages. onCreate builds the pager
 * adapter and the Facebook UiLifecycleHelper, and onCreateView binds every view field that the
 * later callbacks touch, so those callbacks rely on the view having been created. onResume
 * refreshes the social panel and the subscription text. The session callback starts a Facebook
 * link operation, and handleRequestFinished reacts to that operation and to the social feed
 * operation by rebuilding the adapter and the panel. A Timer moves the pager every five seconds
 * between start and stop calls, which come from the panel refresh, the menu open and close hooks,
 * and the pause and stop lifecycle.
 */
package com.dalrodor.teldetra.android.view.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.backend.socialOperations.FindRecentPlayItemOperation;
import com.dalrodor.teldetra.android.controller.backend.socialOperations.LinkFacebookOperation;
import com.dalrodor.teldetra.android.controller.managers.CachingManager;
import com.dalrodor.teldetra.android.controller.managers.OperationsManager;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.AppConfiguration;
import com.dalrodor.teldetra.android.model.User;
import com.dalrodor.teldetra.android.model.premium.PremiumBundle;
import com.dalrodor.teldetra.android.model.premium.PremiumPackage;
import com.dalrodor.teldetra.android.view.Adapters.SocialMenuPagerAdapter;
import com.dalrodor.teldetra.android.view.TeldetraBaseActivity;
import com.dalrodor.teldetra.android.view.MenuOnItemSelectedListener;
import com.dalrodor.teldetra.android.view.UiEngine;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.FontUtils;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

public class MenuFragment extends Fragment implements Session.StatusCallback, RequestObserver {

	/**
	 * Tags the LinkFacebookOperation started in call, so handleRequestFinished can tell its result
	 * apart from the social feed request.
	 */
	public static String REQUEST_ID_LINK_FACEBOOK_OPERATION = "REQUEST_ID_LINK_FACEBOOK_OPERATION";
	
	LinearLayout linearlayoutMenu;
	private UiLifecycleHelper uiHelper; 
	ViewPager viewPagerMenuSocialFeed;
	TextView textViewMenuNoSocialText, textViewMenuSubscriptionTitle, textViewMenuSubscriptionDetails;
	View linearLayoutMenuSubscription;
	
	LinearLayout linearLayoutMenuSocialLoading, linearLayoutMenuSocial;
	LoginButton loginButtonFacebookLinkSocial;
	ImageView menuUserImageView ;
	Timer mTimerSwipeSocialFeed;
	private TimerTask mTimerTaskSwipeSocialFeed;
	SocialMenuPagerAdapter socialMenuPagerAdapter;

	View view; 
    Spinner spinnerLanguage ;
    /**
     * resetLanguageSpinner uses a code's position here as the spinner position, so this order has
     * to match the order of the spinner's array entries.
     */
    static String[] languages = {"ar","en","fr","it"};
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		UserManager userManager = UserManager.getInstance();
		// The adapter is built here, before any view exists, so onCreateView can attach it at
		// once; it holds the activity list UserManager has at this moment and is replaced when new
		// feed results arrive.
		socialMenuPagerAdapter = new SocialMenuPagerAdapter((TeldetraBaseActivity) getActivity(), userManager.getRecentSocialActivityList()); 

		// Passing this as the status callback routes Facebook session changes to call(); each
		// lifecycle override below forwards to the helper.
		uiHelper = new UiLifecycleHelper(getActivity(), this);
        uiHelper.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.menu, container, false);
		menuUserImageView =(ImageView) view.findViewById(R.id.menuUserImageView);
		linearlayoutMenu = (LinearLayout) view.findViewById(R.id.linearlayoutMenu);
		textViewMenuNoSocialText = (TextView) view.findViewById(R.id.textViewMenuNoSocialText);
		textViewMenuSubscriptionTitle = (TextView) view.findViewById(R.id.textViewMenuSubscriptionTitle);
		
		linearLayoutMenuSubscription =  view.findViewById(R.id.linearLayoutMenuSubscription);
		textViewMenuSubscriptionDetails = (TextView) view.findViewById(R.id.textViewMenuSubscriptionDetails);

		loginButtonFacebookLinkSocial = (LoginButton) view.findViewById(R.id.loginButtonFacebookLinkSocial);
		linearLayoutMenuSocialLoading = (LinearLayout) view.findViewById(R.id.linearLayoutMenuSocialLoading);
		linearLayoutMenuSocial = (LinearLayout) view.findViewById(R.id.linearLayoutMenuSocial);
		
		viewPagerMenuSocialFeed = (ViewPager) view.findViewById(R.id.viewPagerMenuSocialFeed);
		viewPagerMenuSocialFeed.setAdapter(socialMenuPagerAdapter);
		//initialize language spinner 
		view.findViewById(R.id.radioMenuLinearlayout).setVisibility(View.VISIBLE);
		spinnerLanguage=(Spinner)view.findViewById(R.id.spinner_language);
		ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(getActivity(),R.array.language_arrays,R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerLanguage.setAdapter(adapter);
		// Restores the spinner to the language saved in the app configuration before the selection
		// listener is attached.
		resetLanguageSpinner();

		spinnerLanguage.setOnItemSelectedListener(new MenuOnItemSelectedListener((TeldetraBaseActivity) getActivity(),this));
		
		loginButtonFacebookLinkSocial.setReadPermissions(UserManager.FB_PERMISSIONS_LIST);
		// Binding the button to this fragment sends the login result to this fragment's
		// onActivityResult, which hands it on to uiHelper.
		loginButtonFacebookLinkSocial.setFragment(this);

		viewPagerMenuSocialFeed.setPageTransformer(false, new ViewPager.PageTransformer() {
			
			@Override
			public void transformPage(View page, float positionOffset) {
				// Alpha falls off with distance from the centre: offset 0 gives 1, offset ±0.5
				// gives 0.5 and offset ±1 gives 0.
				float alpha =  Math.abs(  Math.abs( positionOffset ) - 1.0f);
		        page.setAlpha(alpha);
				
			}
		});

		FontUtils.setCustomFont(linearlayoutMenu, UiEngine.Fonts.HELVETICA_NEUE_LIGHT);

		return view;
	}
	
	
	public void resetLanguageSpinner()
	{
		AppConfiguration appConfiguration =CachingManager.getInstance().loadAppConfiguration();
		// Stays 0, the first code, when the saved language matches no entry.
		int indexUsedLanguage = 0;
		String oldLanguage = appConfiguration.getLanguage();
		for(int i=0;i<languages.length;i++)
		{
			if(oldLanguage.equalsIgnoreCase(languages[i]))
			{
				indexUsedLanguage = i;
				break;
			}
		}
		spinnerLanguage.setSelection(indexUsedLanguage);
	}
	
	/**
	 * Hides the section unless user, package and bundle are all present. If the package has no end
	 * date, the section stays visible and its texts are left as they were. An expired package
	 * shows two fixed strings. Otherwise the title shows the days from the server-corrected
	 * current time to the end date.
	 */
	public void updateMenuSubscription() {

		User user = UserManager.getInstance().getUserAccount();
		if (user != null && user.getPremiumPackage() != null && user.getPremiumPackage().getBundle() != null) {
			linearLayoutMenuSubscription.setVisibility(View.VISIBLE);
			PremiumPackage premiumPackage = user.getPremiumPackage();
			PremiumBundle bundle = premiumPackage.getBundle();
			
			if ( premiumPackage.getEndDate() != null) {
				
				if (premiumPackage.isExpired()) {
					textViewMenuSubscriptionTitle.setText(getString(R.string.home_menu_expired));
					textViewMenuSubscriptionDetails.setText(getString(R.string.home_menu_expired_second_line));
				} else {
					Calendar calendar = OperationsManager.getInstance().getCurrentTimeAccurateWithServer();
					Logger.instance().v("Server-Time", "TimeDif-milliSec: " + OperationsManager.getInstance().timeDifferentFromServer + " , in hours: " + OperationsManager.getInstance().timeDifferentFromServer / 60000.0f, false);
					
					int remainingDays = Utilities.getDaysBetweenDates(calendar.getTime(), premiumPackage.getEndDate());
					
					textViewMenuSubscriptionTitle.setText(String.format("%d %s", remainingDays, getString(R.string.days)));
					// A bundle download count of -1 is shown as unlimited. Otherwise the package's
					// own count is shown, plus a premium or free line chosen by bundle price:
					// count 3 and price 0 give "3 downloads", a newline, then the free text.
					if (premiumPackage.getBundle() != null && premiumPackage.getBundle().getNumDownload() == -1) {
						textViewMenuSubscriptionDetails.setText(getString(R.string.unlimited_downloads));
					} else {
						String subscriptionDesc = String.format("%d %s\n", premiumPackage.getNumDownload(), getString(R.string.downloads));
						subscriptionDesc += (bundle.getBundlePrice() > 0 ? getString(R.string.home_menu_left_premium) : getString(R.string.home_menu_left_free));
						textViewMenuSubscriptionDetails.setText(subscriptionDesc);
					}
				}

			}
		} else {
			linearLayoutMenuSubscription.setVisibility(View.GONE);
		}
	}

	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
		// Stops the auto-swipe timer while the fragment is not in the foreground.
		stopSocialFeedsAnimation();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-evaluates the panel on each resume, which also restarts the timer when a feed is
		// shown.
		updateSocialFeedViewVisibility();

		uiHelper.onResume();

		updateMenuSubscription();
	}

	/**
	 * Picks one of four panel states. A running social feed request shows only the loading view. A
	 * Facebook-connected user with activities gets the pager, its container and the timer. A
	 * connected user with an empty list gets the no-social text. Anyone else gets the login
	 * button.
	 */
	private void updateSocialFeedViewVisibility() {
		UserManager userManager = UserManager.getInstance();
		FindRecentPlayItemOperation homeFindRecentPlayItemOperation = (FindRecentPlayItemOperation) BaseOperation
				.getActiveOperationByRequestId(UserManager.REQUEST_ID_HOME_SOCIAL_FEED);
		if (homeFindRecentPlayItemOperation != null) {
			linearLayoutMenuSocialLoading.setVisibility(View.VISIBLE);
			viewPagerMenuSocialFeed.setVisibility(View.GONE);
			linearLayoutMenuSocial.setVisibility(View.GONE); 
			textViewMenuNoSocialText.setVisibility(View.GONE);
			loginButtonFacebookLinkSocial.setVisibility(View.GONE);
		} else {
			linearLayoutMenuSocialLoading.setVisibility(View.GONE);
			if (userManager != null && userManager.getUserAccount() != null && userManager.getUserAccount().getIsFacebookConnected() ) {
				loginButtonFacebookLinkSocial.setVisibility(View.GONE);
				
				if (userManager.getRecentSocialActivityList().size() > 0) {
					viewPagerMenuSocialFeed.setVisibility(View.VISIBLE);
					linearLayoutMenuSocial.setVisibility(View.VISIBLE);
					textViewMenuNoSocialText.setVisibility(View.GONE);
					
					startSocialFeedsAnimation();
				} else {
					textViewMenuNoSocialText.setVisibility(View.VISIBLE);
					viewPagerMenuSocialFeed.setVisibility(View.GONE);
					linearLayoutMenuSocial.setVisibility(View.GONE);
				}

			} else {
				loginButtonFacebookLinkSocial.setVisibility(View.VISIBLE);
				viewPagerMenuSocialFeed.setVisibility(View.GONE);
				linearLayoutMenuSocial.setVisibility(View.GONE);
				textViewMenuNoSocialText.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * The null check keeps a second Timer from starting while one exists. The task runs on the
	 * timer's own thread, so it posts the swipe to the UI thread and skips it once the fragment is
	 * detached. The first run comes after 5000 ms, then every 5000 ms.
	 */
	private void startSocialFeedsAnimation() { 
		if (mTimerSwipeSocialFeed == null) {
			mTimerSwipeSocialFeed = new Timer();
			mTimerTaskSwipeSocialFeed = new TimerTask() {

				@Override
				public void run() {
					if (getActivity() != null)
						getActivity().runOnUiThread(mRunnableUpdateSocialFeedView);
				}
			};
			mTimerSwipeSocialFeed.schedule(mTimerTaskSwipeSocialFeed, 5000, 5000);
		}

	}
	
	/**
	 * Static so other code can log out with just a Context. With no active session, one is created
	 * and made active so its token information can still be cleared.
	 */
	public static void callFacebookLogout(Context context) {
		Session session = Session.getActiveSession();
		if (session != null) {

			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		} else {

			session = new Session(context);
			Session.setActiveSession(session);

			session.closeAndClearTokenInformation();
		}
	}

	/**
	 * Nulling the timer lets the next startSocialFeedsAnimation build a fresh Timer, since a
	 * cancelled Timer cannot schedule again.
	 */
	private void stopSocialFeedsAnimation() {
		if (mTimerTaskSwipeSocialFeed != null)
			mTimerTaskSwipeSocialFeed.cancel();
		if (mTimerSwipeSocialFeed != null) {
			mTimerSwipeSocialFeed.cancel();
			mTimerSwipeSocialFeed = null;
		}
	}

	
	/**
	 * Advances the pager one page with smooth scrolling and jumps back to 0 when the current item
	 * is 19: item 4 goes to 5, item 19 goes to 0.
	 */
	private Runnable mRunnableUpdateSocialFeedView = new Runnable() {
		
		@Override
		public void run() {
			if (viewPagerMenuSocialFeed != null) {
				if (viewPagerMenuSocialFeed.getCurrentItem() == 19) {
					viewPagerMenuSocialFeed.setCurrentItem(0);
				} else {
					viewPagerMenuSocialFeed.setCurrentItem(viewPagerMenuSocialFeed.getCurrentItem()+1, true);
				}
			}
		}
	};

	
	@Override
	public void onStart() {
		super.onStart();

		// Subscribes to a social feed request that is already running, so its completion reaches
		// handleRequestFinished and refreshes the panel.
		FindRecentPlayItemOperation homeFindRecentPlayItemOperation = (FindRecentPlayItemOperation) BaseOperation.getActiveOperationByRequestId(UserManager.REQUEST_ID_HOME_SOCIAL_FEED);
		if (homeFindRecentPlayItemOperation != null) {
			homeFindRecentPlayItemOperation.addRequestObserver(this);
		} 
	}

	


	@Override
	public void onStop() {
		super.onStop();

		// Cancelling the Timer also discards its scheduled task; nulling it lets
		// startSocialFeedsAnimation create a new one.
		if (mTimerSwipeSocialFeed != null) {
			mTimerSwipeSocialFeed.cancel();
			mTimerSwipeSocialFeed = null;	
		}
		
	}

	
	
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		// Once the session opens, the callback is removed, the loading view is shown and a link
		// operation is sent with the session's access token, with this fragment observing the
		// result. A failed login not caused by cancelling restores the login button state. A
		// cancelled login leaves the views as they are.
		if (session.isOpened()) {
			
			Session.getActiveSession().removeCallback(this);

			loginButtonFacebookLinkSocial.setVisibility(View.GONE);
			linearLayoutMenuSocialLoading.setVisibility(View.VISIBLE);

			LinkFacebookOperation linkFacebookOperation = new LinkFacebookOperation(REQUEST_ID_LINK_FACEBOOK_OPERATION, false, getActivity(), session.getAccessToken());
			linkFacebookOperation.addRequestObserver(this);
			linkFacebookOperation.execute();

		}
		else if (state == SessionState.CLOSED_LOGIN_FAILED && !(exception instanceof FacebookOperationCanceledException)) {
			Session.getActiveSession().removeCallback(this);
			loginButtonFacebookLinkSocial.setVisibility(View.VISIBLE);
			viewPagerMenuSocialFeed.setVisibility(View.GONE);
			linearLayoutMenuSocial.setVisibility(View.GONE); 
			textViewMenuNoSocialText.setVisibility(View.GONE);
			linearLayoutMenuSocialLoading.setVisibility(View.GONE);
		}
	}
	


	/**
	 * Called from outside when the menu is shown or hidden, so the pager only turns while it can
	 * be seen.
	 */
	public void onMenuOpened() {
		startSocialFeedsAnimation();
	}

	public void onMenuClosed() {
		stopSocialFeedsAnimation();
	}

	
	
	@Override
	public void requestCanceled(Integer requestId, Throwable error) {
	}

	@Override
	public void handleRequestFinished(Object requestId, Throwable error, Object resultObject) {

		Logger.instance().v("Menu-Finished", requestId + " - " + error, false);

		UserManager userManager = UserManager.getInstance();
		
		// A failed link logs out of Facebook, passes the error to the host activity for handling
		// and restores the login button state; this is skipped when the fragment is detached.
		if ( error != null && (requestId.equals(REQUEST_ID_LINK_FACEBOOK_OPERATION))) { 
			if (getActivity() != null) {
				MenuFragment.callFacebookLogout(getActivity());

				((TeldetraBaseActivity) getActivity()).handleRequestFinished(requestId, error, resultObject);

				loginButtonFacebookLinkSocial.setVisibility(View.VISIBLE);
				viewPagerMenuSocialFeed.setVisibility(View.GONE);
				linearLayoutMenuSocial.setVisibility(View.GONE); 
				textViewMenuNoSocialText.setVisibility(View.GONE);
				linearLayoutMenuSocialLoading.setVisibility(View.GONE);
			}

		} else if (error == null && requestId.equals(REQUEST_ID_LINK_FACEBOOK_OPERATION)) {
			// After a successful link, a running feed request is observed so its result arrives
			// later; otherwise the adapter is rebuilt from the current list. Either way the panel
			// is re-evaluated.
			FindRecentPlayItemOperation homeFindRecentPlayItemOperation = (FindRecentPlayItemOperation) BaseOperation.getActiveOperationByRequestId(UserManager.REQUEST_ID_HOME_SOCIAL_FEED);
			
			if (homeFindRecentPlayItemOperation != null) {
				homeFindRecentPlayItemOperation.addRequestObserver(this);
			} else if (getActivity() != null) {
				socialMenuPagerAdapter = new SocialMenuPagerAdapter((TeldetraBaseActivity) getActivity(), userManager.getRecentSocialActivityList()); 
				viewPagerMenuSocialFeed.setAdapter(socialMenuPagerAdapter);
			}
			
			updateSocialFeedViewVisibility();

		} else if (error == null && requestId == UserManager.REQUEST_ID_HOME_SOCIAL_FEED) {
			
			// A finished social feed request replaces the adapter with one built from the updated
			// activity list, then refreshes the panel, which may start the timer.
			if (getActivity() != null) {
				socialMenuPagerAdapter = new SocialMenuPagerAdapter((TeldetraBaseActivity) getActivity(), userManager.getRecentSocialActivityList()); 
				viewPagerMenuSocialFeed.setAdapter(socialMenuPagerAdapter);

				updateSocialFeedViewVisibility();
			}
		}

	}

	@Override
	public void updateStatus(Integer requestId, String statusMsg) {
	}	

}
