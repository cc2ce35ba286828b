/*
 * Lists the client builds, and AppManager maps each one to its own theme style.
 */
package com.dalrodor.teldetra.android.controller.apps;

public enum AppClient {
    CLIENT_TELDETRA,
    CLIENT_OOREDOO,
    CLIENT_WIND,
    CLIENT_ISLAMIC_QATAR,
    CLIENT_ISLAMIC_KSA,
    CLIENT_ISLAMIC_ALGERIA,
    CLIENT_ISLAMEYAT
}
