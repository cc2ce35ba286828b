/*
 * Shows the email and password sign-in form and sends an AuthenticateUserOperation once both
 * fields pass local checks. A submit comes from either the sign-in button or the keyboard's Done
 * action. Each attempt first calls restoreOriginalUI to undo earlier error styling; doLogin then
 * marks each failing field through handleUIErrorEmail or handleUIErrorPassword, so both errors can
 * show at once. handleRequestFinished closes the screen on success and logs a success or failure
 * event. The form prefills the email of an unverified non-Facebook account, and the registration
 * and reset links carry the typed values along.
 */
package com.dalrodor.teldetra.android.view;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.LogManager;
import com.dalrodor.teldetra.android.controller.backend.AuthenticateUserOperation;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.User;

import java.util.HashMap;
import java.util.Map;

import net.cysalix.android.common.helper.Utilities;

public class LoginActivity extends TeldetraBaseActivity implements TextView.OnEditorActionListener {

	public LoginActivity() {
		super(R.layout.login, false);
	}

	/**
	 * Tags the login request so handleRequestFinished only reacts to its own result.
	 */
	private static final Integer REQUEST_ID_LOGIN = 1;

	TextView textViewLoginFormTitle;

	LinearLayout linearLayoutLoginFormEmailAndPassword;
	RelativeLayout relativeLayoutLoginFormEmail;
	RelativeLayout relativeLayoutLoginFormPassword;

	Button buttonLoginFormRegister;
	Button buttonLoginFormSignin;
	EditText editTextLoginFormEmail;
	TextView textViewLoginFormForgotPassword;

	TextView textViewLoginFormErrorEmail;
	TextView textViewLoginFormErrorPassword;

	EditText editTextLoginFormPassword;
	ImageView imageViewLoginFormBackArrow;
	ImageView imageViewLoginFormEmailIconShade;
	ImageView imageViewLoginFormPasswordIconShade;
	ImageView imageViewLoginFormPasswordIcon;
	ImageView imageViewLoginFormEmailIcon;

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {

		// Calls restartActivity when UiEngine reports a client change. The rest of this method
		// still runs afterwards, since nothing returns early.
		if (UiEngine.isAPPClientChanged())
			restartActivity();

		getWindow().setBackgroundDrawable(
				new BitmapDrawable(getResources(), UiEngine.Bitmaps.APP_BACKGROUND));

		textViewLoginFormTitle = (TextView) findViewById(R.id.textViewLoginFormTitle);
		linearLayoutLoginFormEmailAndPassword = (LinearLayout) findViewById(R.id.linearLayoutLoginFormEmailAndPassword);
		relativeLayoutLoginFormEmail = (RelativeLayout) findViewById(R.id.relativeLayoutLoginFormEmail);
		relativeLayoutLoginFormPassword = (RelativeLayout) findViewById(R.id.relativeLayoutLoginFormPassword);
		buttonLoginFormRegister = (Button) findViewById(R.id.buttonLoginFormRegister);
		buttonLoginFormSignin = (Button) findViewById(R.id.buttonLoginFormSignin);
		editTextLoginFormEmail = (EditText) findViewById(R.id.editTextLoginFormEmail);
		textViewLoginFormForgotPassword = (TextView) findViewById(R.id.textViewLoginFormForgotPassword);
		textViewLoginFormErrorEmail = (TextView) findViewById(R.id.textViewLoginFormErrorEmail);
		textViewLoginFormErrorPassword = (TextView) findViewById(R.id.textViewLoginFormErrorPassword);
		editTextLoginFormPassword = (EditText) findViewById(R.id.editTextLoginFormPassword);
		imageViewLoginFormBackArrow = (ImageView) findViewById(R.id.imageViewLoginFormBackArrow);
		imageViewLoginFormEmailIconShade = (ImageView) findViewById(R.id.imageViewLoginFormEmailIconShade);
		imageViewLoginFormPasswordIconShade = (ImageView) findViewById(R.id.imageViewLoginFormPasswordIconShade);
		imageViewLoginFormPasswordIcon = (ImageView) findViewById(R.id.imageViewLoginFormPasswordIcon);
		imageViewLoginFormEmailIcon = (ImageView) findViewById(R.id.imageViewLoginFormEmailIcon);

		// The default typeface plus a password transformation masks the input. The light font set
		// further down replaces this typeface but keeps the masking.
		editTextLoginFormPassword.setTypeface(Typeface.DEFAULT);
		editTextLoginFormPassword.setTransformationMethod(new PasswordTransformationMethod());

		// Prefills only for an unverified account that did not sign in with Facebook. A null
		// account, or any other case, leaves the field empty.
		User user = UserManager.getInstance().getUserAccount();
		if (user != null) {
			if (!user.isVerified()
					&& user.getLoginType() != AuthenticateUserOperation.AuthenticationMethod.SIGN_IN_FACEBOOK)
				editTextLoginFormEmail.setText(user.getEmail());
		}

		// Only English and Arabic get custom title, button and error-label fonts; other languages
		// keep the layout's defaults.
		if (getResources().getConfiguration().locale.getLanguage().equals("en")) {

			textViewLoginFormTitle.setTypeface(UiEngine.Fonts.MAVEN_PRO_MEDIUM);
			buttonLoginFormRegister.setTypeface(UiEngine.Fonts.MAVEN_PRO_BOLD);
			buttonLoginFormSignin.setTypeface(UiEngine.Fonts.MAVEN_PRO_BOLD);
			textViewLoginFormErrorEmail.setTypeface(UiEngine.Fonts.MAVEN_PRO_BOLD);
			textViewLoginFormErrorPassword.setTypeface(UiEngine.Fonts.MAVEN_PRO_BOLD);

		} else if (getResources().getConfiguration().locale.getLanguage().equals("ar")) {

			textViewLoginFormTitle.setTypeface(UiEngine.Fonts.GE_SS_TEXT_MEDIUM);
			buttonLoginFormRegister.setTypeface(UiEngine.Fonts.GE_SS_TEXT_BOLD);
			buttonLoginFormSignin.setTypeface(UiEngine.Fonts.GE_SS_TEXT_BOLD);
			textViewLoginFormErrorEmail.setTypeface(UiEngine.Fonts.GE_SS_TEXT_BOLD);
			textViewLoginFormErrorPassword.setTypeface(UiEngine.Fonts.GE_SS_TEXT_BOLD);
		}

		editTextLoginFormEmail.setTypeface(UiEngine.Fonts.HELVETICA_NEUE_LIGHT);
		editTextLoginFormPassword.setTypeface(UiEngine.Fonts.HELVETICA_NEUE_LIGHT);
		textViewLoginFormForgotPassword.setTypeface(UiEngine.Fonts.HELVETICA_NEUE_LIGHT);

		// Routes keyboard actions from the password field to onEditorAction, so Done there submits
		// the form.
		editTextLoginFormPassword.setOnEditorActionListener(this);

		handleButtonsEvents();
	}

	private String getEmail() {
		return editTextLoginFormEmail.getText().toString();
	}

	private String getPassword() {
		return editTextLoginFormPassword.getText().toString();
	}

	/**
	 * Checks every field before deciding rather than stopping at the first failure, so an empty
	 * password is flagged even when the email is also wrong. The email check tests emptiness
	 * first, then format. A request is sent only when no error was found.
	 */
	public void doLogin() {
		// Authenticating
		boolean error = false;

		String email = getEmail();
		String password = getPassword();

		if (TextUtils.isEmpty(email)) {
			handleUIErrorEmail(getString((R.string.error_empty_email)));
			error = true;
		} else if (!Utilities.instance().validateEmail(email)) {

			handleUIErrorEmail(getString((R.string.error_invalid_email)));

			error = true;
		}

		if (TextUtils.isEmpty(password)) {
			handleUIErrorPassword(getString(R.string.error_empty_password));
			error = true;
		}

		if (!error) {

			AuthenticateUserOperation mAuthUserOperation = new AuthenticateUserOperation(
					REQUEST_ID_LOGIN, email, password, this, true);
			mAuthUserOperation.addRequestObserver(this);
			mAuthUserOperation.execute();

		}
	}

	/**
	 * Undoes the styling from the error handlers: it hides the error texts and icons, shows the
	 * icon shades again and restores both rows' bottom margin.
	 */
	private void restoreOriginalUI() {

		imageViewLoginFormEmailIcon.setVisibility(View.GONE);
		imageViewLoginFormPasswordIcon.setVisibility(View.GONE);

		textViewLoginFormErrorEmail.setVisibility(View.GONE);
		textViewLoginFormErrorPassword.setVisibility(View.GONE);

		imageViewLoginFormEmailIconShade.setVisibility(View.VISIBLE);
		imageViewLoginFormPasswordIconShade.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) relativeLayoutLoginFormEmail
				.getLayoutParams();
		// The bottom margin comes from a dimension resource and is truncated to whole pixels by
		// the int cast.
		mlp.setMargins(0, 0, 0,
				(int) getResources().getDimension(R.dimen.login_email_password_bottom_padd));

		ViewGroup.MarginLayoutParams mlp1 = (ViewGroup.MarginLayoutParams) relativeLayoutLoginFormPassword
				.getLayoutParams();
		mlp1.setMargins(0, 0, 0,
				(int) getResources().getDimension(R.dimen.login_email_password_bottom_padd));

	}

	/**
	 * Shows the message under the email row, zeroes its bottom margin and swaps in a shadow
	 * background with a fixed error height. The new LinearLayout params replace the old ones, and
	 * they start with zero margins.
	 */
	private void handleUIErrorEmail(String errorMsg) {
		textViewLoginFormErrorEmail.setVisibility(View.VISIBLE);
		textViewLoginFormErrorEmail.setText(errorMsg);

		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) relativeLayoutLoginFormEmail
				.getLayoutParams();
		mlp.setMargins(0, 0, 0, 0);
		relativeLayoutLoginFormEmail.setBackgroundResource(R.drawable.registration_error_shadow);

		relativeLayoutLoginFormEmail.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(
						R.dimen.login_shadow_error_height)));
	}

	/**
	 * Applies the same styling as handleUIErrorEmail to the password row.
	 */
	private void handleUIErrorPassword(String errorMsg) {
		textViewLoginFormErrorPassword.setVisibility(View.VISIBLE);
		textViewLoginFormErrorPassword.setText(errorMsg);
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) relativeLayoutLoginFormPassword
				.getLayoutParams();
		mlp.setMargins(0, 0, 0, 0);
		relativeLayoutLoginFormPassword.setBackgroundResource(R.drawable.registration_error_shadow);

		relativeLayoutLoginFormPassword.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(
						R.dimen.login_shadow_error_height)));
	}

	private void handleButtonsEvents() {

		buttonLoginFormRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(LoginActivity.this, RegistrationActivity.class);
				// Passes the typed email and password to registration under the plain keys "email"
				// and "password".
				intent.putExtra("email", editTextLoginFormEmail
						.getText().toString());
				intent.putExtra("password",
						editTextLoginFormPassword.getText().toString());
				startActivity(intent);

			}
		});

		buttonLoginFormSignin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Clears old error styling first so only the errors from this attempt stay
				// visible.
				restoreOriginalUI();

				doLogin();
			}
		});

		imageViewLoginFormBackArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		textViewLoginFormForgotPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
				// The email typed so far prefills the reset screen through its INTENT_KEY_EMAIL
				// extra.
				intent.putExtra(ForgotPasswordActivity.INTENT_KEY_EMAIL, editTextLoginFormEmail
						.getText().toString());
				startActivity(intent);
			}
		});

	}

	@Override
	public void handleRequestFinished(Object requestId, Throwable error, Object resultObject) {
		super.handleRequestFinished(requestId, error, resultObject);
		// On success the screen closes first. The logging below still runs, because finish only
		// schedules the close.
		if (REQUEST_ID_LOGIN == requestId && error == null)
			finish();

		if (REQUEST_ID_LOGIN == requestId) {
			if (error == null) {
				LogManager.logEvent("TELDETRA_LOGIN");
			} else {

				Map<String, String> params = new HashMap<String, String>();
				// Failure events carry the error text under an Error key, while successful logins
				// are logged without parameters.
				params.put("Error", Utilities.errorToString(error));

				LogManager.logEvent("TELDETRA_LOGIN_FAILED", params);

			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDrawables(findViewById(R.id.layoutMainContainerLogin));
		// Detaches this activity from the password field after destruction. The null check covers
		// a destroy that happens before doOnCreate assigned the field.
		if (editTextLoginFormPassword != null)
			editTextLoginFormPassword.setOnEditorActionListener(null);

	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

		// Masking with IME_MASK_ACTION strips the flag bits so only the action itself is compared.
		// Done then behaves like tapping sign in.
		switch (actionId & EditorInfo.IME_MASK_ACTION) {

		case EditorInfo.IME_ACTION_DONE:
			restoreOriginalUI();
			doLogin();
			break;

		}
		// Returning false leaves the event unconsumed, so the keyboard's default handling still
		// runs after the login attempt.
		return false;
	}

	/**
	 * Clears the change flag first, then reinitialises UiEngine and recycles its bitmaps before
	 * handing the activity to Utilities.restartActivity.
	 */
	private void restartActivity() {
		UiEngine.setAPPClientChanged(false);
		UiEngine.initialize(this);
		UiEngine.recycleAppBitmaps();
		Utilities.restartActivity(this);
	}

}
