/*
 * Stand-in for the Google Analytics Tracker of Google Play services (not had here): it reports
 * nothing.
 */
package com.google.android.gms.analytics;

/**
 * Has none of the library's methods, such as send.
 */
public class Tracker {
}
