/*
 * Runs the sign-up form: fields are filled from LoginActivity's extras, a birth date is picked
 * through DatePickerFragment, and the Register button turns the form into one
 * AuthenticateUserOperation with this screen as its observer. handleRequestFinished lets
 * TeldetraBaseActivity handle every result first. Then, only for a sign-up without error, it
 * replaces the login screens with LoginOptionsActivity. The birth date travels as text in
 * BIRTH_DATE_FORMAT between the picker, the field and doRegister, so both ends must use the same
 * pattern and locale.
 */
package com.dalrodor.teldetra.android.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.backend.AuthenticateUserOperation;
import com.teldetra.config.AppsConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Sign-up screen, opened from LoginActivity with the email and password typed there. It signs up
 * through AuthenticateUserOperation; once that succeeds it goes back to LoginOptionsActivity, which
 * routes the new user on. Errors, such as an email address already in use, are shown by
 * TeldetraBaseActivity.
 */
public class RegistrationActivity extends TeldetraBaseActivity {

	/**
	 * Birth dates are shown and read back in this pattern with the default locale, the same that
	 * ProfileActivity parses.
	 */
	static final String BIRTH_DATE_FORMAT = "dd MMM yyyy";

	/**
	 * Tags the sign-up request so handleRequestFinished can pick its result out of everything the
	 * base activity reports; it is compared with equals because the id arrives as an Object.
	 */
	private static final Integer REQUEST_ID_SIGN_UP = 1;

	private ImageView imageViewRegistrationBack;
	private EditText editTextRegistrationName;
	private EditText editTextRegistrationEmail;
	private EditText editTextRegistrationPassword;
	private EditText editTextRegistrationBirthDate;
	private EditText editTextRegistrationMobile;
	private Button buttonRegistrationRegister;

	public RegistrationActivity() {
		super(R.layout.registration, false);
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {

		// Uses the theme background that UiEngine keeps; that field is null until initAppBitmaps
		// has run for the current theme.
		findViewById(R.id.layoutMainContainerRegistration).setBackgroundDrawable(
				new BitmapDrawable(getResources(), UiEngine.Bitmaps.APP_BACKGROUND));

		imageViewRegistrationBack = (ImageView) findViewById(R.id.imageViewRegistrationBack);
		editTextRegistrationName = (EditText) findViewById(R.id.editTextRegistrationName);
		editTextRegistrationEmail = (EditText) findViewById(R.id.editTextRegistrationEmail);
		editTextRegistrationPassword = (EditText) findViewById(R.id.editTextRegistrationPassword);
		editTextRegistrationBirthDate = (EditText) findViewById(R.id.editTextRegistrationBirthDate);
		editTextRegistrationMobile = (EditText) findViewById(R.id.editTextRegistrationMobile);
		buttonRegistrationRegister = (Button) findViewById(R.id.buttonRegistrationRegister);

		// LoginActivity passes what was typed there.
		editTextRegistrationEmail.setText(getIntent().getStringExtra("email"));
		// A missing extra gives null, which setText shows as an empty field.
		editTextRegistrationPassword.setText(getIntent().getStringExtra("password"));

		// With the flag off the field is gone but still read in doRegister, so its empty text is
		// sent and left out like any other empty optional field.
		editTextRegistrationMobile.setVisibility(AppsConfig.HAS_TELEPHONE_IN_SIGNUP ? View.VISIBLE : View.GONE);

		handleButtonsEvents();
	}

	private void handleButtonsEvents() {

		imageViewRegistrationBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		editTextRegistrationBirthDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new picker is made on every tap and handed the birth-date field, so onDateSet
				// writes straight into it.
				DatePickerFragment birthDatePicker = new DatePickerFragment();
				birthDatePicker.setEditText(editTextRegistrationBirthDate);
				birthDatePicker.show(getSupportFragmentManager(), "DatePicker");
			}
		});

		buttonRegistrationRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doRegister();
			}
		});
	}

	/**
	 * Name, birth date and mobile number are optional: AuthenticateUserOperation leaves empty ones
	 * out. The server answers an email address that is already used with error 131.
	 */
	private void doRegister() {
		// Stays null when the field is empty or cannot be parsed, and null is passed on as no
		// birth date.
		Date birthDate = null;
		String birthDateText = editTextRegistrationBirthDate.getText().toString();
		if (birthDateText.length() > 0) {
			try {
				// Example: a pick of 5 March 1990 was written as "05 Mar 1990" under an English
				// default locale and parses back to that day at midnight.
				birthDate = new SimpleDateFormat(BIRTH_DATE_FORMAT, Locale.getDefault()).parse(birthDateText);
			} catch (ParseException e) {
				// Only the date picker writes the field, so this is not expected; the date is
				// then left out.
				e.printStackTrace();
			}
		}

		// Email and password go as typed, even when empty; nothing is checked here before sending.
		AuthenticateUserOperation signUpOperation = new AuthenticateUserOperation(REQUEST_ID_SIGN_UP,
				editTextRegistrationEmail.getText().toString(), editTextRegistrationPassword.getText().toString(),
				editTextRegistrationName.getText().toString(), birthDate,
				editTextRegistrationMobile.getText().toString(), this);
		// Added before execute so the finished request reaches this screen's
		// handleRequestFinished.
		signUpOperation.addRequestObserver(this);
		signUpOperation.execute();
	}

	@Override
	public void handleRequestFinished(Object requestId, Throwable error, Object resultObject) {
		// The base handling runs first for every request, success or not, before the sign-up check
		// below.
		super.handleRequestFinished(requestId, error, resultObject);

		// On an error, or for another request's result, the user stays on the form.
		if (REQUEST_ID_SIGN_UP.equals(requestId) && error == null) {
			// LoginOptionsActivity routes the signed-up user when it starts: home, the bundles
			// screen or the terms dialog. CLEAR_TOP also closes LoginActivity below this screen.
			Intent intent = new Intent(this, LoginOptionsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// Closes this screen also when LoginOptionsActivity is not below it in the task and
			// CLEAR_TOP therefore clears nothing.
			finish();
		}
	}

	/**
	 * Date picker that writes the chosen date into the EditText given by setEditText, in
	 * BIRTH_DATE_FORMAT. Used by this screen and by ProfileActivity.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		/**
		 * Must be set before show, because both onCreateDialog and onDateSet read it.
		 */
		private EditText editText;

		public DatePickerFragment() {
		}

		public void setEditText(EditText editText) {
			this.editText = editText;
		}

		/**
		 * Opens on the date already in the field, or on today when the field is empty.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Starts as today and is replaced by the parsed field value when there is one; a
			// failed parse keeps today.
			Calendar calendar = Calendar.getInstance();
			String text = editText.getText().toString();
			if (text.length() > 0) {
				try {
					calendar.setTime(new SimpleDateFormat(BIRTH_DATE_FORMAT, Locale.getDefault()).parse(text));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			// Calendar.MONTH is zero-based, as DatePickerDialog expects, so March goes in as 2
			// with no adjustment.
			return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
			Calendar calendar = Calendar.getInstance();
			// The dialog's month is zero-based like Calendar's, so it goes in unchanged; the time
			// of day stays the current one, which the pattern drops.
			calendar.set(year, month, dayOfMonth);
			editText.setText(new SimpleDateFormat(BIRTH_DATE_FORMAT, Locale.getDefault()).format(calendar.getTime()));
		}
	}
}
