/*
 * A DrawerLayout subclass with no behaviour of its own, so it acts exactly like its parent.
 */
package com.dalrodor.teldetra.android.view.component;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/**
 * The side menu drawer of base_activity. It adds nothing to DrawerLayout; the screens use it
 * under this name.
 */
public class CustomDrawerLayout extends DrawerLayout {

    /**
     * Only the inflation constructor exists, so it is created from a layout and not from a bare
     * Context.
     */
    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
