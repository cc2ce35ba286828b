/*
 * Holds fixed build settings: feature flags, the client and language constants, and simple hooks
 * that return constants or defaults.
 */
package com.teldetra.config;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.dalrodor.teldetra.android.controller.apps.AppClient;
import com.dalrodor.teldetra.android.view.UiEngine;

/**
 * Generic Configuration for Application
 */
public class AppsConfig {

    public static void fakeMncMcc() {
    }

    /**
     * Always returns null, as does getMCC.
     */
    public static String getMNC() {
        return null;
    }

    public static String getMCC() {
        return null;
    }

    public static String getRoboconStoreFront() {
        return "app";
    }

    public static final boolean HAS_TELDETRA_MIX = true;

    public final static AppClient APP_CLIENT = AppClient.CLIENT_TELDETRA;

    public static final String PRELOADED_SERVICE_NAME = null;

    public static final String COUNTRY_CODE_FIXED_FOR_REQ_PIN = null;

    public static final String INAPP_BASE46_KEY = null;

    public static final boolean HAS_SHARE = true;

    public static final String APP_LANG = "en";


    public static final boolean HAS_CHECK_MOBILE_VERIFICATION = true;
    public static final boolean HAS_DOWNLOADS_IN_SUBS = true;
    public static final boolean HAS_TELEPHONE_IN_SIGNUP = true;


    /**
     * Always returns -1, whatever context is given.
     */
    public static int getPlayerBGResID(Context context) {
        return -1;
    }


    /**
     * Each call wraps the shared background bitmap in a new drawable sized with the context's
     * resources.
     */
    public static BitmapDrawable getHomeBg(Context context) {
        return new BitmapDrawable(context.getResources(), UiEngine.Bitmaps.APP_BACKGROUND);
    }

    /**
     * Rounds down rather than to nearest, e.g. 2.9 days gives 2 and -0.5 gives -1.
     */
    public static int getRemainingDaysToDisplay(float remainingDays) {
        return (int) Math.floor(remainingDays);
    }

}
