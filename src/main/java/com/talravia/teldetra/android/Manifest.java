/*
 * Holds the app's C2D message permission name as a constant.
 */
package com.talravia.teldetra.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.talravia.teldetra.android.permission.C2D_MESSAGE";
    }
}
