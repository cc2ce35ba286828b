/*
 * Shows a password-reset screen. It prefills the email field from the launching intent and checks
 * the entry locally when the retrieve button is pressed. Only a valid entry starts a
 * RetrievePasswordOperation, with this activity registered as its observer. When the result
 * reaches handleRequestFinished with no error and this screen's request id, a confirmation toast
 * appears and the activity closes; on error nothing happens beyond the base class handling. Title
 * and button fonts follow the device language, and drawables under the root container are released
 * on destroy.
 */
package com.dalrodor.teldetra.android.view;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.backend.RetrievePasswordOperation;

import net.cysalix.android.common.helper.Utilities;

public class ForgotPasswordActivity extends TeldetraBaseActivity {

	public ForgotPasswordActivity() {
		super(R.layout.forgot_password, false);
	}

	/**
	 * Extra key that callers such as LoginActivity use to pass a prefilled email. If the extra is
	 * missing, getStringExtra returns null and the field shows empty text.
	 */
	public static final String INTENT_KEY_EMAIL = "email";

	/**
	 * Tags the reset request so handleRequestFinished can tell its result apart from other
	 * requests.
	 */
	private static final Integer REQUEST_ID_RESET_PASSWORD = 0;

	private TextView textViewForgotPasswordFormTitle;
	private ImageView imageViewForgotPasswordFormBackArrow;
	private EditText editTextForgotPasswordFormEmail;
	private Button retrievePasswordButton;
	private TextView textviewInvalidationMessage;

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {

		getWindow().setBackgroundDrawable(
				new BitmapDrawable(getResources(), UiEngine.Bitmaps.APP_BACKGROUND));

		textViewForgotPasswordFormTitle = (TextView) findViewById(R.id.textViewForgotPasswordFormTitle);
		imageViewForgotPasswordFormBackArrow = (ImageView) findViewById(R.id.imageViewForgotPasswordFormBackArrow);
		editTextForgotPasswordFormEmail = (EditText) findViewById(R.id.editTextForgotPasswordFormEmail);
		retrievePasswordButton = (Button) findViewById(R.id.button_retrieve_password);
		textviewInvalidationMessage = (TextView) findViewById(R.id.textviewInvalidationMessageForgotPassword);

		// Only English and Arabic get custom title and button fonts; any other language keeps the
		// layout's defaults.
		if (getResources().getConfiguration().locale.getLanguage().equals("en")) {

			textViewForgotPasswordFormTitle.setTypeface(UiEngine.Fonts.MAVEN_PRO_MEDIUM);
			retrievePasswordButton.setTypeface(UiEngine.Fonts.MAVEN_PRO_BOLD);

		} else if (getResources().getConfiguration().locale.getLanguage().equals("ar")) {

			textViewForgotPasswordFormTitle.setTypeface(UiEngine.Fonts.GE_SS_TEXT_MEDIUM);
			retrievePasswordButton.setTypeface(UiEngine.Fonts.GE_SS_TEXT_BOLD);
		}

		editTextForgotPasswordFormEmail.setTypeface(UiEngine.Fonts.HELVETICA_NEUE_LIGHT);

		Intent intent = getIntent();
		if (intent != null) {
			editTextForgotPasswordFormEmail.setText(intent.getStringExtra(INTENT_KEY_EMAIL));
		}

		handleButtonsEvents();
	}

	@Override
	public void handleRequestFinished(Object requestId, Throwable error, Object resultObject) {
		super.handleRequestFinished(requestId, error, resultObject);

		if (error == null) {

			if (REQUEST_ID_RESET_PASSWORD == requestId) {

				Toast.makeText(this, R.string.forgot_password_request_done, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	private void handleButtonsEvents() {

		imageViewForgotPasswordFormBackArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		retrievePasswordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String email = editTextForgotPasswordFormEmail.getText().toString();

				// Empty input and malformed input each show their own message and mark the field
				// with the error background. Neither case sends a request.
				if (TextUtils.isEmpty(email)) {
					textviewInvalidationMessage.setText(getString(R.string.error_empty_email));
					editTextForgotPasswordFormEmail.setBackground(getResources().getDrawable(
							R.drawable.registration_error_msg_bg));
				} else if (!Utilities.instance().validateEmail(email)) {
					textviewInvalidationMessage.setText(getString(R.string.error_invalid_email));
					editTextForgotPasswordFormEmail.setBackground(getResources().getDrawable(
							R.drawable.registration_error_msg_bg));
				} else {

					// Sending Reset password request

					RetrievePasswordOperation retrievePasswordOperation = new RetrievePasswordOperation(
							REQUEST_ID_RESET_PASSWORD, email, ForgotPasswordActivity.this);
					// Registering this activity as observer before execute is what routes the
					// result back to handleRequestFinished.
					retrievePasswordOperation.addRequestObserver(ForgotPasswordActivity.this).execute();
				}

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after the base class teardown and releases the drawables held by views under the
		// main container.
		unbindDrawables(findViewById(R.id.layoutMainContainerForgetPass));
	}
}
