/*
 * Base class for the app's screens that builds each screen's window, optional side menu and mini
 * player button, and keeps them in step with the shared player. The final onCreate applies
 * language, theme, app bitmaps and window flags. It then either places the subclass layout inside
 * a drawer layout with a menu or sets it directly, and calls doOnCreate last. onStart starts
 * silent login and the startup operation when neither is already running or done, registers this
 * screen and its player button as player observers, and replays the current player state into
 * them; onStop unregisters them. Request results go through handleRequestFinished, which turns
 * failures into error dialogs.
 */
package com.dalrodor.teldetra.android.view;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talravia.teldetra.android.GcmMessageHandler;
import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.AppStartupOperation;
import com.dalrodor.teldetra.android.controller.Engine;
import com.dalrodor.teldetra.android.controller.apps.AppManager;
import com.dalrodor.teldetra.android.controller.backend.LogoutOperation;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.controller.player.PlayerManager;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.Playlist;
import com.dalrodor.teldetra.android.model.robbocon.Content;
import com.dalrodor.teldetra.android.view.component.CustomDrawerLayout;
import com.dalrodor.teldetra.android.view.component.PlayerIconLayout;
import com.dalrodor.teldetra.android.view.fragments.MenuFragment;
import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.s2c.android.bitmaploader.ImageLoadedObserver;
import com.s2c.android.bitmaploader.ImageLoaderManager;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestHandler;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

/**
 * Each screen is both a request observer for backend operations and a player observer, so
 * subclasses inherit error dialogs and player icon updates.
 */
public abstract class TeldetraBaseActivity extends FragmentActivity implements RequestObserver, PlayerManager.PlayerObserver{
	/**
	 * Request id handed to the AppStartupOperation that onStart launches.
	 */
	private static final int REQUEST_ID_START_UP_OPERATION = 2910;
    /**
     * Assigned only in doOnAllowedSideMenu, so it stays null on screens built without the side
     * menu; the observer and replay code checks it for null before use.
     */
    private PlayerIconLayout mPlayerButtonRootViewLayout;
    /**
     * Menu fragment taken from the base layout; the drawer listener forwards open and close events
     * to it, and prepareMenu asks it to refresh the subscription entry.
     */
    MenuFragment fragmentMenu;
    private CustomDrawerLayout menuDrawerLayout;
    /**
     * Looked up again on every prepareMenu call, so it always refers to the view in the current
     * drawer.
     */
    LinearLayout linearLayoutMenuSubscription;
    /**
     * Layout resource of the subclass, either set as the whole content or inflated into the
     * drawer's content area.
     */
    private int mActivityLayout;
    private boolean mAllowSideMenu;
    private boolean mShowPlayerButton;
    /**
     * Set at the end of onDestroy and never cleared, so it answers whether this instance has been
     * torn down.
     */
    private boolean mIsDestroyed;
    /**
     * Player button views, found only by prepareMusicPlayerButton, which runs only when
     * mShowPlayerButton is true; the icon update methods touch them only under that same flag.
     */
    private ImageView imageViewHomeFormArtistIcon, idlePlayerImageView;
    private RelativeLayout playerButtonImageLayout;
    /**
     * Cached so the user image is looked up and loaded only on the first prepareMenu call; later
     * calls reuse the view.
     */
    private ImageView menuUserImageView;
    /**
     * Set to the most recently created or resumed instance and cleared when that one is destroyed.
     */
    public static TeldetraBaseActivity topActivity = null;
    
	
	/**
	 * Leaves the configuration at its defaults: layout 0, no side menu and no player button.
	 */
	public TeldetraBaseActivity(){
		
	}
	
	/**
	 * Needs the side-menu layout, because the player root view is looked up only there. GONE,
	 * rather than INVISIBLE, also frees the space the button took.
	 */
	public void handlePlayerIconVisibility(boolean visible){
    	if(visible){
    		mPlayerButtonRootViewLayout.setVisibility(LinearLayout.VISIBLE);
    	} else{
    		mPlayerButtonRootViewLayout.setVisibility(LinearLayout.GONE);
    	}
    }
    
	
    protected boolean isImageFetcherMemoryCacheEnabled(){
    	return true;
    }

    
    /**
     * Example: (layout, true, true) shows the menu and the player button, while (layout, false,
     * true) stores false for the button because there is no menu to hold it.
     */
    public TeldetraBaseActivity(int activityLayout, boolean allowMenu, boolean showPlayerButton){
    	mActivityLayout = activityLayout;
    	mAllowSideMenu = allowMenu;
    	// The player button is part of the side menu's layout, so it shows only with the menu.
    	mShowPlayerButton = showPlayerButton && allowMenu;
    	
    }
    
    /**
     * Defaults to a side menu without a player button, through the three-argument constructor.
     */
    public TeldetraBaseActivity(int activityLayout){
    	this(activityLayout, true);
    }
    
    /**
     * Never shows the player button; use the three-argument constructor to enable it.
     */
    public TeldetraBaseActivity(int activityLayout, boolean allowMenu){
    	this(activityLayout, allowMenu, false);
    }
     
    /**
     * Final so every screen goes through the same setup; subclasses put their own work in
     * doOnCreate, which runs only after the content view exists.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
    	// The tag carries the subclass's simple name, so log lines can be told apart per screen.
    	Logger.instance().v("Base-activity-"+this.getClass().getSimpleName(), "onCreate client > " + Consts.getAPP_CLIENT(), false);
    	Engine.setApplicationLanguage(this, Engine.getAppConfiguration().getLanguage());
        super.onCreate(savedInstanceState);
        // Applied before any setContentView call, so the layouts inflate with the client's theme.
        setTheme(AppManager.getClientTheme());
    	UiEngine.initAppBitmaps(this);
        // Android accepts window features only before content is added, so this must stay ahead of
        // both setContentView paths below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        if(mAllowSideMenu){
        	doOnAllowedSideMenu();
        } else {
        	setContentView(mActivityLayout);
        }
        // Runs after the content view is in place, so subclasses can look up their own views here.
        doOnCreate(savedInstanceState);
        FlurryAgent.onPageView();
        // Also set in onResume, so the field follows whichever screen was most recently created or
        // shown.
        topActivity = this;
    }
    /**
     * Sets the shared drawer layout as the content and inflates the subclass layout into its
     * viewPageContent container. It then wires the drawer listener, sets up or hides the player
     * button, and fills the menu once.
     */
    private void doOnAllowedSideMenu(){
    	setContentView(R.layout.base_activity);
    	ViewGroup contentLayout = (ViewGroup) findViewById(R.id.viewPageContent);
    	// attachToRoot is true, so the subclass views are added straight into the content
    	// container.
    	LayoutInflater.from(this).inflate(mActivityLayout, contentLayout, true);
    	fragmentMenu = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentHomeFormMenu);
    	menuDrawerLayout = (CustomDrawerLayout) findViewById(R.id.drawerLayoutHomeForm);
	    	menuDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener()
					{
						@Override
						public void onDrawerStateChanged(int newState) {
						}
						
						@Override
						public void onDrawerSlide(View drawerView, float slideOffset) {
							
						}
						
						@Override
						public void onDrawerOpened(View drawerView) {
							// Each time the drawer opens, the menu is rebuilt first so its counts,
							// name and visibility reflect the current user state before the
							// fragment is told.
							if(menuDrawerLayout != null){
								prepareMenu(menuDrawerLayout);
							}
							if (fragmentMenu != null) {
								fragmentMenu.onMenuOpened();
							}
						}
						
						@Override
						public void onDrawerClosed(View drawerView) {
							if (fragmentMenu != null) {
								fragmentMenu.onMenuClosed();
							}
						}
					});
	    	// The player root view is part of base_activity, so it exists here even when the
	    	// button is not wanted; in that case it is hidden.
	    	mPlayerButtonRootViewLayout = (PlayerIconLayout) findViewById(R.id.playerButtonRootViewLayout);
	    	if(mShowPlayerButton){
	    		prepareMusicPlayerButton(mPlayerButtonRootViewLayout);
	    	} else {
	    		mPlayerButtonRootViewLayout.setVisibility(LinearLayout.GONE);
	    	}	    	
	    	prepareMenu(menuDrawerLayout);
    }

    /**
     * Called from onStart and undone by removeMusicPlayerObservers in onStop. Both check the same
     * condition, so every add has a matching remove.
     */
    private void addMusicPlayerObservers(){
    	PlayerManager.getInstance().addPlayerObserver(this);
    	if(mShowPlayerButton && mPlayerButtonRootViewLayout != null){
    		PlayerManager.getInstance().addPlayerObserver(mPlayerButtonRootViewLayout);
    	}    	

    }

    private void removeMusicPlayerObservers(){
    	PlayerManager.getInstance().removePlayerObserver(this);
    	if(mShowPlayerButton && mPlayerButtonRootViewLayout != null){
    		PlayerManager.getInstance().removePlayerObserver(mPlayerButtonRootViewLayout);
    	}    	
    }
    
    @Override
    protected void onDestroy() {
    	// The static field is cleared only when it still points to this instance, so another
    	// screen that became top is not cleared by mistake.
    	super.onDestroy();
    	// Another screen may already be on top.
    	if (topActivity == this)
    		topActivity = null;
    	Logger.instance().v("Base-activity", "onDestroy", false);
    	mIsDestroyed = true;
    }
    
    /**
     * Becomes true only after onDestroy has run; lets late callbacks see that this screen is gone.
     */
    public boolean isActivityDestroyed(){
    	return mIsDestroyed;
    }
    
    /**
     * Called after the response of your request; shows an error dialog on failure.
     * 
     * @param requestId
     *            id that has been assigned to the request
     * @param error
     *            error of the response or null if success
     * @param resultObject
     *            result of the response
     * @param goBackRunnable
     *            runnable passed to the error dialog
     */
	public void handleRequestFinished(Object requestId, Throwable error,
			Object resultObject, Runnable goBackRunnable) {
    	// Nothing is shown once the activity is finishing. For a CTHttpError the branches are
    	// tried in order and the first match wins, so specific status codes take priority over the
    	// request-id check, the -1 connection case and the server message. A CTHttpError that
    	// matches no branch and has an empty message shows no dialog. Example: a
    	// NullPointerException with no message shows "Unexpected
    	// error:java.lang.NullPointerException". A null error shows nothing.
    	if(!isFinishing()){
    		if (error instanceof CTHttpError) {
    			int statusCode = ((CTHttpError) error).getStatusCode();
    			String errorMsg = ((CTHttpError) error).getErrorMsg();
    			if(statusCode == 16777217){
    				ErrorDialog.showMessageDialog(this.getString(R.string.attention),
    						this.getString(R.string.invalid_artist_code),this,goBackRunnable);
    			}else if(RequestHandler.isRequestTimedOut(statusCode)){
    				 ErrorDialog.showMessageDialog(this.getString(R.string.attention),
    						 this.getString(R.string.timeout),this,goBackRunnable);
    			}else if(statusCode == 131){
    				ErrorDialog.showMessageDialog(this.getString(R.string.attention),
    						this.getString(R.string.error_used_email_address),this,goBackRunnable);
    			}else if(requestId == ProfileActivity.UPLOAD_PROFILE_PICTURE_REQUEST_ID){
    				ErrorDialog.showMessageDialog(this.getString(R.string.upload_user_image_failed),
    						this.getString(R.string.conn_error),this,goBackRunnable);
                }else if(statusCode == -1){
                	ErrorDialog.showMessageDialog(this.getString(R.string.attention),
                			this.getString(R.string.conn_error),this,goBackRunnable);
    			}else if (!Utilities.isNullString(errorMsg)) {
                	 ErrorDialog.showMessageDialog(this.getString(R.string.attention),
                			 errorMsg,this,goBackRunnable);
                }
    		} else if (error != null) {
    		error.printStackTrace();
                ErrorDialog.showMessageDialog(this.getString(R.string.attention),
                		(error.getMessage() != null && error.getMessage().length() > 0? error.getMessage() : "Unexpected error:" +error.getClass().getName()),
                		this,
                		goBackRunnable);
            }
    	}
    }

    /**
     * Called after the response of your request.
     * 
     * @param requestId
     *            id that has been assigned to the request
     * @param error
     *            error of the response or null if success
     * @param resultObject
     *            result of the response
     */
    @Override
	public void handleRequestFinished(Object requestId,
			Throwable error, Object resultObject) {
    	// Passes no go-back runnable, so the error dialog gets no action to run.
    	handleRequestFinished(requestId,error,resultObject,null);
    	
	}

    /**
     * Called when the request has been canceled.
     * 
     * @param requestId
     *            id that has been assigned to the request
     */
    @Override
	public void requestCanceled(Integer requestId,Throwable error) {
		
	}

    /**
     * Updates status message.
     * 
     * @param requestId
     *            id that has been assigned to the request
     * @param statusMsg
     *            status message
     */
    @Override
	public void updateStatus(Integer requestId, String statusMsg) {
		
	}
    
    /**
     * The idle icon opens the playlists screen, and the artwork layout opens the player.
     */
    private void prepareMusicPlayerButton(PlayerIconLayout playerButtonRootViewLayout){
    	playerButtonImageLayout = (RelativeLayout) playerButtonRootViewLayout.findViewById(R.id.playerButtonImageLayout);
    	imageViewHomeFormArtistIcon = (ImageView) playerButtonRootViewLayout.findViewById(R.id.imageViewHomeFormArtistIcon);
    	idlePlayerImageView = (ImageView) playerButtonRootViewLayout.findViewById(R.id.imageViewHomeFormPlayerIcon);
    	idlePlayerImageView.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(TeldetraBaseActivity.this, PlaylistsActivity.class));
			}
        });
    	
    	playerButtonImageLayout.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				Intent openPlayerActivityIntent = new Intent(TeldetraBaseActivity.this,
						PlayerActivity.class);
				// REORDER_TO_FRONT brings an existing player screen to the front instead of
				// stacking another one.
				openPlayerActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(openPlayerActivityIntent);
			}
        });
    

    }
    
    private void updateMenuSubscription(){
    	fragmentMenu.updateMenuSubscription();
    }
    
    /**
     * Runs on creation, on every drawer open and on every openMenu call. It refreshes the unread
     * badge, the downloads entry, the subscription entry, the user name and the help entry, then
     * sets the click listeners again. setOnClickListener keeps a single listener per view, so
     * these calls replace the earlier listeners and do not add to them.
     */
    private void prepareMenu(DrawerLayout menuDrawerLayout)
	{
    	fragmentMenu.updateMenuSubscription();
		View artistsMenuItem = menuDrawerLayout.findViewById(R.id.menuItemArtists);
		View homeMenuItem = menuDrawerLayout.findViewById(R.id.menuItemHome);
		View linearlayoutMenuFormMyPlaylists = menuDrawerLayout.findViewById(R.id.linearlayoutMenuFormMyPlaylists);
		View radioMenuLinearlayout = menuDrawerLayout.findViewById(R.id.radioMenuLinearlayout);
		View logoutMenuItem = (TextView) menuDrawerLayout.findViewById(R.id.menuItemLogout);
		LinearLayout linearLayoutMenuMyFavorites = (LinearLayout) menuDrawerLayout.findViewById(R.id.linearLayoutMenuMyFavorites);
		TextView textViewMenuFormUserName = (TextView) menuDrawerLayout.findViewById(R.id.textViewMenuFormUserName);
		// This view is found from the activity's whole view tree, not from the drawer.
		LinearLayout linearLayoutMenuSetting = (LinearLayout)findViewById(R.id.linearLayoutMenuSetting);
		LinearLayout linearLayoutMenuHelp = (LinearLayout) menuDrawerLayout.findViewById(R.id.linearLayoutMenuHelp);
		LinearLayout linearLayoutMenuDownloads = (LinearLayout) menuDrawerLayout.findViewById(R.id.linearLayoutMenuDownloads);
		LinearLayout linearLayoutMenuNotifications = (LinearLayout) menuDrawerLayout.findViewById(R.id.linearLayoutMenuNotifications);
		TextView textViewMenuNotificationsUnreadNumber = (TextView) menuDrawerLayout.findViewById(R.id.textViewMenuNotificationsUnreadNumber);
		// The user image is loaded only while the cached view is still null, so later menu
		// refreshes do not reload it.
		if (menuUserImageView == null) {
			UserManager userManager = UserManager.getInstance();
			menuUserImageView = (ImageView)menuDrawerLayout.findViewById(R.id.menuUserImageView);
			ImageLoaderManager.loadUserImage(userManager.getUserAccount(),
					  menuUserImageView,
					  UiEngine.ImageConfigs.MENU_USER_IMAGE);
		}
		
		textViewMenuNotificationsUnreadNumber.setTypeface(UiEngine.Fonts.HELVETICA_NEUE_LIGHT);
		// The badge is shown only for a count above zero; the text is still set, so a count of 0
		// is written but hidden.
		if(UserManager.getInstance().getNumberOfUnreadNotifications()>0)
			textViewMenuNotificationsUnreadNumber.setVisibility(View.VISIBLE);
		else
			textViewMenuNotificationsUnreadNumber.setVisibility(View.GONE);
		textViewMenuNotificationsUnreadNumber.setText(Integer.toString(UserManager.getInstance().getNumberOfUnreadNotifications()));
		
		// The downloads entry follows the system configuration each time the menu is prepared.
		if(UiEngine.getSystemConfiguration().isDownloadsEnabled())
			linearLayoutMenuDownloads.setVisibility(View.VISIBLE);
		else
			linearLayoutMenuDownloads.setVisibility(View.GONE);
		
		linearLayoutMenuSubscription = (LinearLayout) menuDrawerLayout.findViewById(R.id.linearLayoutMenuSubscription);
		// Called only after the subscription view has been found again, so overriding subclasses
		// see the current view.
		handlePremiumBundlesVisibility();

        // Without an account the name view keeps whatever text it already had.
        if(UserManager.getInstance().getUserAccount() != null){
        	textViewMenuFormUserName.setText(UserManager.getInstance().getUserAccount().getName());
        }
        
		LinearLayout linearLayoutMenuSocial = (LinearLayout) menuDrawerLayout.findViewById(R.id.linearLayoutMenuSocial);
		// Subclasses turn the help entry on by overriding hasHelpScreen and showHelpScreen.
		if(hasHelpScreen()){
			linearLayoutMenuHelp.setVisibility(View.VISIBLE);
		} else {
			linearLayoutMenuHelp.setVisibility(View.GONE);
		}
		
		
	    	
		homeMenuItem.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				closeMenu();
				openHomePage();
			}
		});
		

		linearLayoutMenuHelp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeMenu();
				showHelpScreen();
			}
		});
		// No closeMenu here, because openProfileSettingsScreen closes the drawer itself.
		linearLayoutMenuSetting.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openProfileSettingsScreen();
			}
		});
		menuUserImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openProfileSettingsScreen();
			}
		});
		
		
		
		linearLayoutMenuMyFavorites.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeMenu();
				openFavoritesScreen();
			}
		});
		
		linearLayoutMenuDownloads.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeMenu();
				openDownloadsScreen();
			}
		});
		
		linearLayoutMenuNotifications.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeMenu();
				openNotificationsScreen();
			}
		});
		artistsMenuItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				closeMenu();
				openArtistListScreen();
			}
			
		});
		linearLayoutMenuSubscription.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeMenu();
				openPremiumScreen();
			}
		});
		
		radioMenuLinearlayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeMenu();
				openRadioScreen();
			}
		});
		
				
		// Unlike the other entries, this one always starts a new SocialActivity and does not check
		// which screen is current.
		linearLayoutMenuSocial.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
					closeMenu();
					startActivity(new Intent(TeldetraBaseActivity.this, SocialActivity.class));
			}
		});
		
		linearlayoutMenuFormMyPlaylists.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeMenu();
				openPlaylistsScreen();
			}
		});
		
		
		logoutMenuItem.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				closeMenu();
				logout();
			}
		});
	}
    
    /**
     * The base class only refreshes the subscription entry through the menu fragment; subclasses
     * may override this to change it.
     */
    protected void handlePremiumBundlesVisibility(){
		updateMenuSubscription();
    }
    
    /**
     * Opens the drawer on the right for right-to-left languages and on the left otherwise, the
     * same side that closeMenu uses.
     */
    protected void openMenu()
	{
		// Update menu fields according to the user status.
		prepareMenu(menuDrawerLayout);
		if (UiEngine.isCurrentLanguageRTL(this))
			menuDrawerLayout.openDrawer(Gravity.RIGHT);
		else
			menuDrawerLayout.openDrawer(Gravity.LEFT);
	}
    
    /**
     * Does nothing on the home screen. Otherwise CLEAR_TOP drops the screens above an existing
     * home instance, and this screen finishes as well.
     */
    private void openHomePage(){
    	if (!(this instanceof HomeActivity)){
			Intent startHomeActivity = new Intent(this, HomeActivity.class);
			startHomeActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(startHomeActivity);
			finish();
    	}		
    }
    
    
    /**
     * Does nothing when already on the profile screen; the menu is closed in either case.
     */
    private void openProfileSettingsScreen(){
		closeMenu();
		if(!(this instanceof ProfileActivity)){
			startActivity(new Intent(this, ProfileActivity.class));
		}

    }
    
    /**
     * Does nothing on the premium screen itself. CLEAR_TOP returns to an existing instance in the
     * task by removing the screens above it.
     */
    private void openPremiumScreen(){
    		if(!(this instanceof PremiumBundlesActivity)){
    		Intent startPremiumActivity = new Intent(this,PremiumBundlesActivity.class);
			startPremiumActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(startPremiumActivity);
    	}

    }
    
    /**
     * When the user has no favorite playlist, the tap does nothing. Otherwise the playlist screen
     * opens with that playlist and the favorites flag set.
     */
    private void openFavoritesScreen(){	
    	Playlist favoritePlaylist = UserManager.getInstance().getFavoritePlaylist();
		
    	if (favoritePlaylist != null)
		{
			startActivity(new Intent(getApplicationContext(), PlaylistActivity.class).putExtra(PlaylistActivity.PLAYLIST, favoritePlaylist).putExtra(PlaylistActivity.IS_FAVORITES_KEY, true));
		}
		
    }

    
    /**
     * Same pattern as the other menu targets: no-op on the target screen itself, otherwise it
     * starts with CLEAR_TOP.
     */
    private void openNotificationsScreen(){
    	if(!(this instanceof NotificationsActivity)){
			Intent startNotificationsActivity = new Intent(this, NotificationsActivity.class);
			startNotificationsActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(startNotificationsActivity);
    	}
    }
    
    private void openDownloadsScreen(){
    	if(!(this instanceof DownloadsActivity)){
			Intent startDownloadsActivity = new Intent(this, DownloadsActivity.class);
			startDownloadsActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(startDownloadsActivity);
    	}
    }

    private void openArtistListScreen(){
    	if(!(this instanceof ArtistListActivity)){
			Intent startArtistListActivity = new Intent(this, ArtistListActivity.class);
			startArtistListActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(startArtistListActivity);
    	}
    }
    
	private void openRadioScreen(){
		if (!(this instanceof RadioChannelsActivity)) {
			Intent intent = new Intent(this, RadioChannelsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

    /**
     * Closes the same side that openMenu opened, chosen by the current language direction.
     */
    private void closeMenu()
	{
    	if(UiEngine.isCurrentLanguageRTL(getApplicationContext())){
    		menuDrawerLayout.closeDrawer(Gravity.RIGHT);
    	}else{
    		menuDrawerLayout.closeDrawer(Gravity.LEFT);
    	}
	}

	/**
	 * Screens without a side menu have no drawer, so lock and unlock do nothing there.
	 */
	public void lockMenu()
	{
		if (menuDrawerLayout != null)
		{
			menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	public void unlockMenu()
	{
		if (menuDrawerLayout != null)
		{
			menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
	}
	
	private void openPlaylistsScreen(){
		if(!(this instanceof PlaylistsActivity)){
			Intent startPlaylistsActivity = new Intent(this, PlaylistsActivity.class);
			startPlaylistsActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(startPlaylistsActivity);
    	}
	}

    /**
     * Asks for confirmation first. Confirming clears the push notification, stops playback and
     * then runs the logout operation; cancelling only dismisses the dialog.
     */
    protected void logout()
	{
		// Confirmation alert.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.confirm_logout_alert_title));
		dialog.setMessage(getString(R.string.confirm_logout_alert_msg));
		dialog.setCancelable(true);
		dialog.setPositiveButton(getString(R.string.confirm_logout_alert_button), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Removes the push notification from the status bar before logging out.
				cancelNotification(TeldetraBaseActivity.this, GcmMessageHandler.PUSH_NOTIFICATION_ID);
				
				getMediaPlayerService().stop();
				
				LogoutOperation logOutOperation = new LogoutOperation("LogOut", true,TeldetraBaseActivity.this);
				logOutOperation.execute();
			}
		});
		dialog.setNegativeButton(getString(R.string.cancel_logout_alert_button), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});

		AlertDialog alert = dialog.create();
		alert.show();
	}
    
    /**
     * Cancels the notification with this id through the system notification service.
     */
    private void cancelNotification(Context ctx, int notifyId) {
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notifyId);
    }
    
    /**
     * Silent login starts only for an authenticated user when no attempt is running or has already
     * succeeded. The startup operation starts only when it is neither in progress nor already
     * successful, and both checks rely on static flags shared by all screens. The data folders are
     * recreated when the content cache folder is missing. The language is applied again before
     * super.onStart.
     */
    @Override
    public void onStart() {
    	Logger.instance().v("Base-activity", "onStart", false);
    	if(UserManager.getInstance().isUserAuthenticated() && !UserManager.isSilentLoginInProgress && !UserManager.isSilentLoginSucceeded){
    		UserManager.getInstance().doSilentLogin(this, true);
    	}
    	if(AppStartupOperation.isOperationInProgress || AppStartupOperation.isOperationSuccessCalled){
    	} else {
    		new AppStartupOperation(REQUEST_ID_START_UP_OPERATION,false,null).execute();
    	}
    	if(!Engine.DataFolder.CONTENT_CACHE.exists()){
    		Engine.initializeDataFolders(this);
    	}

		Engine.setApplicationLanguage(this, Engine.getAppConfiguration().getLanguage());
    	super.onStart();
      // This analytics session is ended in onStop, so start and end come in pairs for each visible
      // period.
      FlurryAgent.onStartSession(this, "FLURRY_API_KEY");

      // Observers are registered before the state replay below, so a player event arriving after
      // that point still reaches this screen.
      addMusicPlayerObservers();

      
      // The player state is replayed into the button and into this screen, because events sent
      // while the screen was stopped were missed. The three checks are independent, so more than
      // one may apply in a single call.
      if(getMediaPlayerService().isBuffering()){
    	if(mShowPlayerButton && mPlayerButtonRootViewLayout != null){
    		mPlayerButtonRootViewLayout.onContentBuffering(getMediaPlayerService().getCurrentContent());
    	}
  		onContentBuffering(getMediaPlayerService().getCurrentContent());
      }
      // Paused content is replayed as playing, so the button keeps showing the album cover.
      if(getMediaPlayerService().isPlaying() || getMediaPlayerService().isPaused()){
    	if(mShowPlayerButton && mPlayerButtonRootViewLayout != null){
    		mPlayerButtonRootViewLayout.onContentPlaying(getMediaPlayerService().getCurrentContent());
        }
  		onContentPlaying(getMediaPlayerService().getCurrentContent());
      }
      if(getMediaPlayerService().isIdle()){
    	if(mShowPlayerButton && mPlayerButtonRootViewLayout != null){
    		mPlayerButtonRootViewLayout.onContentComplete(getMediaPlayerService().getCurrentContent(), null);
        }
  		onContentComplete(getMediaPlayerService().getCurrentContent(), null);
      }
      
    }
    

    @Override
    public void onStop() {
        // Unregisters the player observers registered in onStart, so a stopped screen stops
        // getting player events.
        super.onStop();
        FlurryAgent.onEndSession(this);
        removeMusicPlayerObservers();
    }
    
	@Override
	protected void onResume()
	{
		super.onResume();
		Logger.instance().v("Base-activity", "onResume", false);
		// Reports app activation to the Facebook SDK, using the app id from resources.
		AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));
		topActivity = this;
	}
	
	
	/**
	 * Returns the shared player singleton, so every screen reads the same player state.
	 */
	public PlayerManager getMediaPlayerService(){
		return PlayerManager.getInstance();
	}
	
	 /**
	  * When something is loaded, the idle icon is swapped for the album cover. With no current
	  * content the icons are left as they are.
	  */
	 private void updatePlayerIcon(){
		Content startedContent = getMediaPlayerService().getCurrentContent();
    		if(startedContent != null){
    			idlePlayerImageView.setVisibility(View.GONE);
    			playerButtonImageLayout.setVisibility(View.VISIBLE);
    			ImageLoaderManager.loadAlbumCover(getMediaPlayerService().getCurrentContent().getAlbum(),
  					  imageViewHomeFormArtistIcon,
  					  UiEngine.ImageConfigs.BASE_ACTIVITY_PLAYER_ICON);
    		}
    }
    
    /**
     * Downloads the cover at notification size and passes the current content as state, so the
     * callback can tell which track it was fetched for.
     */
    private void updateNotificationPlayerIcon(){
    	ImageLoaderManager.downloadBitmap(getApplicationContext(), ImageLoaderManager.getAlbumCoverURL(getMediaPlayerService().getCurrentContent().getAlbum(),UiEngine.ImageConfigs.NOTIFICATION_PLAYER_ICON), UiEngine.ImageConfigs.NOTIFICATION_PLAYER_ICON, onPlayerIconLoaded, getMediaPlayerService().getCurrentContent());
    }
    
    /**
     * Applies the bitmap only if the player's current content is still the same object that was
     * passed with the request, so a late download for an earlier track does not replace the newer
     * notification image.
     */
    private ImageLoadedObserver onPlayerIconLoaded = new ImageLoadedObserver(){

		@Override
		public void onImageBitmapLoaded(Bitmap resultBitmap, Object state) {
			if(getMediaPlayerService().getCurrentContent() != null && getMediaPlayerService().getCurrentContent() == state){
				PlayerManager.getInstance().updateNotificationImages(resultBitmap, TeldetraBaseActivity.this);
			}
		}
    };

	/**
	 * Playing, buffering and pause all refresh the in-screen button when it is shown and always
	 * refresh the notification image.
	 */
	@Override
	public void onContentPlaying(Content current) {
		if(mShowPlayerButton){
			updatePlayerIcon();
		}
		updateNotificationPlayerIcon();
	}

	@Override
	public void onContentBuffering(Content current) {
		Logger.instance().v("BaseActivity", "onContentBuffering > " + (current != null ? current.getName() : "NULL"), false);
		if(mShowPlayerButton){
			updatePlayerIcon();
		}
		updateNotificationPlayerIcon();

	}

	@Override
	public void onContentPause(Content currentlyPaused) {
		if(mShowPlayerButton){
			updatePlayerIcon();
		}
		updateNotificationPlayerIcon();
	}

	/**
	 * Only the notification image is refreshed here; the button already shows the cover from the
	 * pause.
	 */
	@Override
	public void onContentResume(Content currentlyPaused) {
		updateNotificationPlayerIcon();
	}

	/**
	 * Only switches the button back to the idle icon; the notification image is left untouched.
	 */
	@Override
	public void onContentComplete(Content completed, Throwable error) {
		if(mShowPlayerButton){
			idlePlayerImageView.setVisibility(View.VISIBLE);
			playerButtonImageLayout.setVisibility(View.GONE);
		}	
	}

/**
 * Runs at the end of the final onCreate, after the content view and menu exist.
 */
protected abstract void doOnCreate(Bundle savedInstanceState);
    
    /**
     * The base returns false, which hides the help entry in the menu.
     */
    protected boolean hasHelpScreen(){
    	return false;
    }
    
    /**
     * The base does nothing; screens that return true from hasHelpScreen should override it.
     */
    protected void showHelpScreen(){}
    
    public void unbindDrawables(View onDestroyView) { 
 		
 	}

}
