/*
 * Offers two ways to sign in: a button that opens LoginActivity and a Facebook button. The
 * Facebook path runs in this order: the button opens a Facebook session with this activity as
 * callback, onActivityResult hands the login result back to the session, call() passes the access
 * token to AuthenticateUserOperation, and handleRequestFinished receives the backend reply, closes
 * the Facebook session and logs the outcome. completeAuthenticationProcess runs on every onStart
 * and after a successful backend login. It sends an authenticated user either onward or to a terms
 * dialog. The static isActivityFocused flag is true while the screen is in the foreground.
 */
package com.dalrodor.teldetra.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.LogManager;
import com.dalrodor.teldetra.android.controller.apps.AppManager;
import com.dalrodor.teldetra.android.controller.backend.AcceptTermAndConditionsOperation;
import com.dalrodor.teldetra.android.controller.backend.AuthenticateUserOperation;
import com.dalrodor.teldetra.android.controller.backend.premium.TunisiaBundlePurchaseOperation;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.HashMap;
import java.util.Map;

import net.cysalix.android.common.helper.ErrorDialog;
import net.cysalix.android.common.helper.FontUtils;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

public class LoginOptionsActivity extends TeldetraBaseActivity implements Session.StatusCallback {

	RelativeLayout relativeLayoutLoginOptionsFormContent;

	/** The terms dialog last shown, so that coming back here while it is open shows no second one. */
	AlertDialog termsDialog;

	/**
	 * Set in doOnCreate and onResume, and cleared in onPause and onDestroy, so it is true only
	 * while this screen is in front.
	 */
	public static boolean isActivityFocused = false;

	@Override
	protected void onResume(){
		super.onResume();
		isActivityFocused = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActivityFocused = false;
	}

	public LoginOptionsActivity() {
		super(R.layout.login_options, false);
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		Logger.instance().v("ONCREATE", "LoginOptions screen", false);
		isActivityFocused = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
			}
		}

		relativeLayoutLoginOptionsFormContent = (RelativeLayout) findViewById(R.id.relativeLayoutLoginOptionsFormContent);

		// set fonts relation to current locale:
		if (getResources().getConfiguration().locale.getLanguage().equals("en")) {
			FontUtils.setCustomFont(relativeLayoutLoginOptionsFormContent, UiEngine.Fonts.MAVEN_PRO_BOLD);
		}
		else if (getResources().getConfiguration().locale.getLanguage().equals("ar")) {
			FontUtils.setCustomFont(relativeLayoutLoginOptionsFormContent,	UiEngine.Fonts.GE_SS_TEXT_BOLD);
		}

		handleButtonsEvents();
	}

	private void handleButtonsEvents() {
		findViewById(R.id.buttonLoginOptionsFormSignin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginOptionsActivity.this, LoginActivity.class));
			}
		});
		findViewById(R.id.buttonLoginOptionsFormFacebookSignin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing true allows the Facebook login UI to appear; this activity is the status
				// callback, so each session state change arrives in call().
				Session.openActiveSession(LoginOptionsActivity.this, true, LoginOptionsActivity.this);
			}
		});
	}

	// ------------------- FaceBook based Account ------------------- //
	/**
	 * This callback is called regularly as user did his authentication either
	 * through web or native android permission action or cancelled it.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		// The callback is removed before authenticating, so later state changes of the same
		// session cannot start a second backend login. The reply arrives in handleRequestFinished
		// with REQUEST_CODE_SIGN_FACEBOOK, because this activity is registered as the observer.
		if (session.isOpened()) {
			// remove listener, so we do not fire this in other place in the app
			// Facebook session was opened
			Session.getActiveSession().removeCallback(this);
			AuthenticateUserOperation authenticateUserOperation = new AuthenticateUserOperation(
					REQUEST_CODE_SIGN_FACEBOOK, session.getAccessToken(), this, true);
			authenticateUserOperation.addRequestObserver(this);
			authenticateUserOperation.execute();
		}
		else if (
				(state == SessionState.CLOSED_LOGIN_FAILED && !(exception instanceof FacebookOperationCanceledException)) || 
				(exception != null && exception.getMessage() != null && exception.getMessage().contains("CONNECTION_FAILURE"))
				) {
			// Facebook session login was failed
			Session.getActiveSession().removeCallback(this);

			// test network
			if (Utilities.isConnected(this)) {
				String msg;
				// The exception text is shown unless it is the connection-failure text, which is
				// replaced by the localized generic message. A user cancel never reaches this
				// branch, so it is silent.
				if (exception != null && exception.getLocalizedMessage() != null && !exception.getLocalizedMessage().contains("CONNECTION_FAILURE")) {
					msg = exception.getLocalizedMessage();
				}
				else {
					msg = getString(R.string.login_options_facebook_login_failed);
				}

				Logger.instance().v("FB-error", "Msg: " + msg, false);
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(this, R.string.no_network_connection_toast, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		completeAuthenticationProcess();
	}

	private void completeAuthenticationProcess() {
		// An authenticated user who has already accepted the terms leaves this screen. When
		// handleShouldSubscribe returns false, HomeActivity starts as the root of a fresh task.
		// The activity finishes in both cases.
		if (UserManager.getInstance().isUserAuthenticated() && !UserManager.getInstance().isNeedToAcceptTermsAndConditions()) {
			if (!UserManager.getInstance().handleShouldSubscribe(this)) {
				Intent intent = new Intent(this, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
			// The isShowing check keeps a second dialog from appearing when onStart runs again,
			// for example after the user returns from TermsAndConditionsActivity, which is opened
			// through the dialog's link.
			finish();
		} 
		else if (UserManager.getInstance().isUserAuthenticated() && UserManager.getInstance().isNeedToAcceptTermsAndConditions()
				&& (termsDialog == null || !termsDialog.isShowing())) {
			// show dialog
			showAcceptTermsAndConditionsDialog(this);
		}
	}

	public void showAcceptTermsAndConditionsDialog(Context context) {

		AlertDialog.Builder acceptTermsAndConditionsAlertDialogBuilder = new AlertDialog.Builder(context);

		TextView message = new TextView(context);
		String msg = getResources().getString(R.string.terms_and_conditions_msg);
		SpannableString span = new SpannableString(msg);

		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View textView) {
				startActivity(new Intent(LoginOptionsActivity.this, TermsAndConditionsActivity.class));
			}
		};

		// Only the text from character 57 to the end is a tappable link, so every translation of
		// the message must be at least 57 characters long or setSpan throws.
		span.setSpan(clickableSpan, 57, msg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		message.setText(span);
		message.setPadding(15, 15, 15, 15);
		acceptTermsAndConditionsAlertDialogBuilder.setView(message);

		acceptTermsAndConditionsAlertDialogBuilder.setTitle(context.getResources().getString(R.string.terms_and_conditions_title));
		acceptTermsAndConditionsAlertDialogBuilder.setView(message);
		// Acceptance is sent with the application context and no observer, because the activity
		// finishes right away and does not wait for the reply.
		acceptTermsAndConditionsAlertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.terms_and_conditions_accept), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int which) {
				// send to server
				new AcceptTermAndConditionsOperation(TeldetraApplication	.getContext()).execute();

				if (!UserManager.getInstance().handleShouldSubscribe(LoginOptionsActivity.this)) {
					startActivity(new Intent(LoginOptionsActivity.this, HomeActivity.class));
				}
				finish();
			}
		});

		// Rejecting removes the stored account and only closes the dialog, so the user stays here
		// and can sign in again.
		acceptTermsAndConditionsAlertDialogBuilder.setNegativeButton(context.getResources().getString(R.string.terms_and_conditions_reject), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int which) {
				// remove user
				UserManager.getInstance().removeUserAccount();

			}
		});
		// show dialog
		AlertDialog alertDialog = acceptTermsAndConditionsAlertDialogBuilder.create();
		alertDialog.show();
		termsDialog = alertDialog;

		// Without this movement method the ClickableSpan would not receive taps.
		message.setMovementMethod(LinkMovementMethod.getInstance());
	}

	// -------------- Action results from Facebook ----------- -//
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result must be passed to the active Facebook session so that it can finish opening
		// and report through call().
		super.onActivityResult(requestCode, resultCode, data);

		// FACEBOOK
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * Tags the Facebook backend login so handleRequestFinished can pick out its reply.
	 */
	public static Integer REQUEST_CODE_SIGN_FACEBOOK = 2;

	@Override
	public void handleRequestFinished(Object requestId, Throwable error, Object resultObject) {
		super.handleRequestFinished(requestId, error, resultObject);

		if (requestId == REQUEST_CODE_SIGN_FACEBOOK) {
			// FACEBOOK - after (success or failure) and response from Backend.

			if (UserManager.getInstance().getUserAccount() != null && !UserManager.getInstance().getUserAccount().isVerified()) {
				// show not verified dialog
				ErrorDialog.showMessageDialog(getString(R.string.attention), getString(R.string.error_login_not_verified), this);
			}

			// we don't need it any more
			if (Session.getActiveSession() != null) {
				// The Facebook token is only needed for the exchange with the backend, so it is
				// cleared whether that exchange succeeded or failed.
				Session.getActiveSession().closeAndClearTokenInformation();
			}

			if (error == null) { // success
				// This finishes the screen or shows the terms dialog before the event is logged
				// and the Tunisia bundle request is sent.
				completeAuthenticationProcess();

				// log it!
				LogManager.logEvent("FACEBOOK_LOGIN");

				// send tunisia premium if needed
				if (AppManager.isTunisiaApp()) {
					// Runs only for the Tunisia app after a successful login. The operation is
					// given the cached UserManager.msisdnEnrich value and reports back to this
					// activity.
					TunisiaBundlePurchaseOperation operation = new TunisiaBundlePurchaseOperation(
							UserManager.msisdnEnrich,
							101,
							true,
							this);

					operation.execute();
				}
			}
			else { // error

				// log it !
				Map<String, String> params = new HashMap<String, String>();
				// On failure only the error is logged; completeAuthenticationProcess is not
				// called, so the user stays on this screen.
				params.put("Error", Utilities.errorToString(error));
				LogManager.logEvent("FACEBOOK_LOGIN_FAILED", params);
			}
		}

	}

	// ---------------------------------------------------------------------- //

	@Override
	protected void onDestroy() {
		super.onDestroy();

		isActivityFocused = false;

		// Passes the form's root layout to the base class's unbindDrawables when the activity is
		// destroyed.
		unbindDrawables(findViewById(R.id.relativeLayoutLoginOptionsFormContent));
	}

}
