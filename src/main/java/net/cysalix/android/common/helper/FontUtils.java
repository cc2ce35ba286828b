/*
 * Applies one typeface to every text view in a view tree by walking it recursively.
 */
package net.cysalix.android.common.helper;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontUtils {

	/**
	 * Set the typeface of every TextView (buttons and edit texts too) under the given view tree.
	 */
	public static void setCustomFont(ViewGroup root, Typeface typeface) {
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			// Button and EditText are TextView subclasses, so they are caught here; a TextView is
			// never a ViewGroup, so one branch suffices.
			if (child instanceof TextView) {
				((TextView) child).setTypeface(typeface);
			} else if (child instanceof ViewGroup) {
				setCustomFont((ViewGroup) child, typeface);
			}
		}
	}

}
