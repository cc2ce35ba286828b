/*
 * Holds app-wide UI state in static fields, so whatever is set here is seen by every screen until
 * it changes. initialize fills the fonts, the image settings and the icon bitmap. initAppBitmaps
 * and recycleAppBitmaps manage the theme background as a lazily built value that is dropped and
 * rebuilt when the theme changes. setSystemConfiguration stores the server configuration and may
 * switch the app client, recording this in a flag the caller must clear. The language dialog saves
 * the chosen language, applies it and restarts the task.
 */
package com.dalrodor.teldetra.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.Engine;
import com.dalrodor.teldetra.android.controller.managers.CachingManager;
import com.dalrodor.teldetra.android.model.AppConfiguration;
import com.dalrodor.teldetra.android.model.Configuration;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.view.fragments.MenuFragment;
import com.s2c.android.bitmaploader.ImageConfiguration;

/**
 * Shared UI state of the app: the fonts, bitmaps and image settings every screen uses, the server
 * configuration in effect, and the language switch.
 */
public class UiEngine {

	/**
	 * Replaced whole on each set, never merged with the previous configuration.
	 */
	private static Configuration systemConfiguration;
	/**
	 * Raised when the server names another app client than the one the app runs as; Home and
	 * Login then rebuild the UI engine and restart.
	 */
	private static boolean appClientChanged = false;

	/**
	 * Bitmaps shared by the screens and notifications.
	 */
	public static class Bitmaps {
		/** The window background of the current client theme; set by initAppBitmaps. */
		public static Bitmap APP_BACKGROUND;
		/** Large icon of the player notification. */
		public static Bitmap APP_ICON;
		/** Large icon of the push notifications. */
		public static Bitmap NOTIF_ICON_LARGE;
	}

	/**
	 * The app's fonts, loaded from assets/fonts.
	 */
	public static class Fonts {
		public static Typeface HELVETICA_NEUE_LIGHT;
		public static Typeface MAVEN_PRO_MEDIUM;
		public static Typeface MAVEN_PRO_BOLD;
		/** Arabic texts */
		public static Typeface GE_SS_TEXT_MEDIUM;
		/** Arabic texts */
		public static Typeface GE_SS_TEXT_BOLD;
		public static Typeface SourceSansProRegular;
	}

	/**
	 * How the app's images are loaded; sizes are in pixels of the device.
	 */
	public static class ImageConfigs {
		/** the round user picture of the side menu */
		public static ImageConfiguration MENU_USER_IMAGE;
		/** the album cover on the player button */
		public static ImageConfiguration BASE_ACTIVITY_PLAYER_ICON;
		/** the album cover of the player notification */
		public static ImageConfiguration NOTIFICATION_PLAYER_ICON;
		/** the home banner and ad images, as wide as the screen */
		public static ImageConfiguration HOME_PAGE_BANNER;
	}

	/**
	 * Loads the fonts, the image settings and the bitmaps that do not depend on the theme. Called
	 * when the app starts and again after an app client change.
	 */
	public static void initialize(Context context) {
		Fonts.HELVETICA_NEUE_LIGHT = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLight.ttf");
		Fonts.MAVEN_PRO_MEDIUM = Typeface.createFromAsset(context.getAssets(), "fonts/MavenProMedium.ttf");
		Fonts.MAVEN_PRO_BOLD = Typeface.createFromAsset(context.getAssets(), "fonts/MavenProBold.ttf");
		Fonts.GE_SS_TEXT_MEDIUM = Typeface.createFromAsset(context.getAssets(), "fonts/GESSTextMedium.ttf");
		Fonts.GE_SS_TEXT_BOLD = Typeface.createFromAsset(context.getAssets(), "fonts/GESSTextBold.ttf");
		Fonts.SourceSansProRegular = Typeface.createFromAsset(context.getAssets(), "fonts/SourceSansProRegular.ttf");

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Sizes are dp turned into pixels and truncated: at density 2.0 the menu picture is 120
		// px, the player icon 100 and the notification icon 128; at 1.5 they are 90, 75 and 96.
		int menuUserImageSize = (int) (60 * metrics.density);
		int playerIconSize = (int) (50 * metrics.density);
		int notificationIconSize = (int) (64 * metrics.density);
		ImageConfigs.MENU_USER_IMAGE = new ImageConfiguration(false, true, menuUserImageSize, menuUserImageSize, context, R.drawable.place_holder);
		ImageConfigs.BASE_ACTIVITY_PLAYER_ICON = new ImageConfiguration(false, true, playerIconSize, playerIconSize, context, R.drawable.place_holder);
		ImageConfigs.NOTIFICATION_PLAYER_ICON = new ImageConfiguration(false, false, notificationIconSize, notificationIconSize, context, R.drawable.place_holder);
		// The banner is as wide as the screen and a third as high.
		ImageConfigs.HOME_PAGE_BANNER = new ImageConfiguration(false, false, metrics.widthPixels, metrics.widthPixels / 3, context, R.drawable.place_holder);

		Bitmaps.APP_ICON = BitmapFactory.decodeResource(context.getResources(), R.drawable.teldetra_logo);
		// Both fields point to the same bitmap object.
		Bitmaps.NOTIF_ICON_LARGE = Bitmaps.APP_ICON;
	}

	/**
	 * Called in every onCreate right after setTheme: builds the background of the current theme
	 * (its window background) when it is not built yet or was released by recycleAppBitmaps.
	 */
	public static void initAppBitmaps(Context context) {
		// Built once per theme: a later call under a different theme still gets the old bitmap
		// unless recycleAppBitmaps ran in between.
		if (Bitmaps.APP_BACKGROUND == null) {
			Bitmaps.APP_BACKGROUND = getBitmapFromAttrId(android.R.attr.windowBackground, context);
		}
	}

	/**
	 * Releases the theme bitmaps, so the next initAppBitmaps builds them for the new theme. They
	 * are only dropped, not recycled: windows of living activities may still draw them.
	 */
	public static void recycleAppBitmaps() {
		Bitmaps.APP_BACKGROUND = null;
	}

	/**
	 * The server configuration in effect; null until the startup operation or the splash screen
	 * set one.
	 */
	public static Configuration getSystemConfiguration() {
		return systemConfiguration;
	}

	/**
	 * When the configuration names another app client than the current one, the app switches to
	 * it and raises the client-changed flag.
	 */
	public static void setSystemConfiguration(Configuration configuration) {
		systemConfiguration = configuration;
		// A null configuration, or one without a client, leaves both the client and the flag as
		// they were.
		if (configuration != null && configuration.getAppClient() != null && configuration.getAppClient() != Consts.getAPP_CLIENT()) {
			Consts.setAPP_CLIENT(configuration.getAppClient());
			appClientChanged = true;
		}
	}

	/**
	 * Once raised it stays true until setAPPClientChanged(false) clears it; setSystemConfiguration
	 * never lowers it.
	 */
	public static boolean isAPPClientChanged() {
		return appClientChanged;
	}

	public static void setAPPClientChanged(boolean changed) {
		appClientChanged = changed;
	}

	/**
	 * True when the app language is Arabic.
	 */
	public static boolean isCurrentLanguageRTL(Context context) {
		// The context is not used; the language comes from the app configuration, and any language
		// other than "ar" counts as left-to-right.
		return "ar".equalsIgnoreCase(Engine.getAppConfiguration().getLanguage());
	}

	/**
	 * The bitmap drawable a theme attribute names, as a bitmap.
	 */
	public static Bitmap getBitmapFromAttrId(int attrId, Context context) {
		// Resolved against the current theme of the given context, so a context with another theme
		// yields another bitmap.
		TypedArray attributes = context.getTheme().obtainStyledAttributes(new int[] { attrId });
		Drawable drawable = attributes.getDrawable(0);
		// Recycled only after the drawable has been taken out, so the drawable stays usable.
		attributes.recycle();
		// Throws ClassCastException when the attribute holds a drawable that is not a
		// BitmapDrawable, such as a plain color.
		return ((BitmapDrawable) drawable).getBitmap();
	}

	/**
	 * From the profile's language row: offers to switch between Arabic and English.
	 */
	public static void showLanguageChangeMessageAlert(Activity activity) {
		// Any current language other than Arabic leads to an offer of Arabic; with no menu
		// fragment, cancelling does nothing.
		showLanguageChangeMessageAlert(activity, null, isCurrentLanguageRTL(activity) ? "en" : "ar");
	}

	/**
	 * From the menu's language spinner: asks before switching to the language picked; cancelling
	 * puts the spinner back on the current language. On confirmation the language is saved in the
	 * app configuration, applied, and the app restarts from its first screen in it.
	 */
	public static void showLanguageChangeMessageAlert(final Activity activity, final MenuFragment menuFragment, final String language) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.language_change_msg);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Loaded fresh so that only the language changes in the stored configuration, and
				// it is saved before the restart.
				AppConfiguration appConfiguration = CachingManager.getInstance().loadAppConfiguration();
				appConfiguration.setLanguage(language);
				CachingManager.getInstance().saveAppConfiguration(appConfiguration);
				// Applied to the application context so the change outlives the activity that is
				// finished below.
				Engine.setApplicationLanguage(activity.getApplicationContext(), language);

				Intent restartIntent = new Intent(activity, SplashActivity.class);
				// CLEAR_TASK removes every open screen, so none built in the old language
				// survives; it takes effect only together with NEW_TASK.
				restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				activity.startActivity(restartIntent);
				activity.finish();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (menuFragment != null) {
					menuFragment.resetLanguageSpinner();
				}
			}
		});
		// Only the two buttons close it, so the spinner never stays on a language not applied.
		builder.setCancelable(false);
		builder.create().show();
	}
}
