/*
 * Screens an ad request can name; the app uses only the home categories.
 */
package com.dalrodor.teldetra.android.model;

/**
 * Screens an ad window can be placed on. The name is sent as the screen of an ad request.
 */
public enum MazAdApplicableScreensEnum {
	HOME_CATEGORIES
}
