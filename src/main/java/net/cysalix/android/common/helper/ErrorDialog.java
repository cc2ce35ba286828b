/*
 * Builds and shows an alert dialog with a title, message and OK button, optionally running a
 * callback when it closes.
 */
package net.cysalix.android.common.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Message dialogs with an OK button.
 */
public class ErrorDialog {

	public static void showMessageDialog(String title, String message, Activity activity) {
		showMessageDialog(title, message, activity, null);
	}

	/**
	 * @param title
	 *            may be null: no title.
	 * @param onClose
	 *            run when the dialog is dismissed; may be null.
	 */
	public static void showMessageDialog(String title, String message, Activity activity, final Runnable onClose) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		// A null click listener: the button only dismisses the dialog.
		builder.setPositiveButton(android.R.string.ok, null);
		AlertDialog dialog = builder.create();
		if (onClose != null) {
			// Dismissal by the button, the back key or a touch outside all end here, so onClose
			// runs once however the dialog closes.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					onClose.run();
				}
			});
		}
		dialog.show();
	}

}
