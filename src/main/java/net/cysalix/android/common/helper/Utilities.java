/*
 * Collects static helpers for text, network state, activities, SMS, bitmaps, dates and process
 * exit, plus two instance methods reached through a lazily created singleton. Helpers without a
 * context argument use CTApplication's stored context, so they need the application to have been
 * created.
 */
package net.cysalix.android.common.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Patterns;
import android.widget.Toast;

import java.security.MessageDigest;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.cysalix.android.common.view.CTApplication;

/**
 * General helpers. Most are static; validateEmail and showErrorDialog are called on the
 * instance().
 */
public class Utilities {

	/**
	 * Created on the first call to instance() and kept afterwards.
	 */
	private static Utilities self;

	public static Utilities instance() {
		if (self == null) {
			self = new Utilities();
		}
		return self;
	}

	private Utilities() {
	}

	/**
	 * True for null, empty or blank text.
	 */
	public static boolean isNullString(String str) {
		// trim removes only characters up to a space, so a line of spaces and tabs counts as
		// empty.
		return str == null || str.trim().length() == 0;
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no active network, which gives false.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * The error's class and message, e.g. "java.io.IOException: Connection refused".
	 */
	public static String errorToString(Throwable error) {
		return error.toString();
	}

	/**
	 * Finish the activity and start it again with the same intent.
	 */
	public static void restartActivity(Activity activity) {
		// Read before finish so the restarted activity gets the same extras.
		Intent intent = activity.getIntent();
		activity.finish();
		activity.startActivity(intent);
	}

	public static void showToastMsg(Context context, String msg, int duration) {
		Toast.makeText(context, msg, duration).show();
	}

	public static void showToastMsg(String msg, int duration) {
		// Uses the application context, which is null until CTApplication.onCreate has run.
		showToastMsg(CTApplication.getContext(), msg, duration);
	}

	/**
	 * Open the SMS app with a message to the given number.
	 */
	public static void sendSMS(Activity activity, String tel, String txt) {
		// The "smsto:" scheme opens a messaging app addressed to the number; "sms_body" fills in
		// the text.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + tel));
		intent.putExtra("sms_body", txt);
		activity.startActivity(intent);
	}

	/**
	 * Log the hash of the app's signing key (the key hash Facebook asks for).
	 */
	public static void printHashKey() {
		Context context = CTApplication.getContext();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			// An unsigned package has no signatures to log.
			Signature[] signatures = info.signatures != null ? info.signatures : new Signature[0];
			for (Signature signature : signatures) {
				// "SHA" is SHA-1 in Java's provider names; NO_WRAP keeps each hash on one log
				// line.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Logger.instance().v("KeyHash", Base64.encodeToString(md.digest(), Base64.NO_WRAP), false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Screen width in pixels.
	 */
	public static int getScreenWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * The bitmap scaled into a circle of the given diameter.
	 */
	public static Bitmap getRoundedShape(Bitmap bitmap, int diameter) {
		Bitmap rounded = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(rounded);
		Path path = new Path();
		path.addCircle(diameter / 2f, diameter / 2f, diameter / 2f, Path.Direction.CCW);
		canvas.clipPath(path);
		// The whole source is scaled into the square, so a 200×100 picture with diameter 100 is
		// squeezed to half its width and kept at full height before clipping.
		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new Rect(0, 0, diameter, diameter), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		return rounded;
	}

	public static String getFirstLetterCapitalized(String str) {
		if (isNullString(str))
			return str;
		// Only the first character changes: "hello" gives "Hello"; null and blank text come back
		// unchanged.
		return Character.toUpperCase(str.charAt(0)) + str.substring(1);
	}

	/**
	 * Whole days from the first date to the second (negative when the second is earlier).
	 */
	public static int getDaysBetweenDates(Date from, Date to) {
		// toDays cuts toward zero: 36 hours give 1 day, minus 36 hours give -1.
		return (int) TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
	}

	/**
	 * End the app's process.
	 */
	public static void exit() {
		// Kills the process at once; no activity callbacks run.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public boolean validateEmail(String email) {
		// The null check comes first because matcher(null) would throw.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * A message dialog; the title may be null.
	 */
	public void showErrorDialog(Activity activity, String title, String message) {
		ErrorDialog.showMessageDialog(title, message, activity);
	}

}
