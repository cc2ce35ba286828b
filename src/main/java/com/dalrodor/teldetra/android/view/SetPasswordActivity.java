/*
 * Lets the user set a first password or change the current one. Which form, title and operation
 * apply is chosen once in doOnCreate from the stored account's hasPassword flag. savePassword
 * builds the matching operation with this screen as its observer. handleRequestFinished passes
 * each result to the base activity, then on success writes the new password and flag onto the
 * UserManager account, saves it and closes. newPassword carries the sent value from the request to
 * its result.
 */
package com.dalrodor.teldetra.android.view;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.backend.ProfileOperations.ChangePasswordOperation;
import com.dalrodor.teldetra.android.controller.backend.ProfileOperations.SetPasswordOperation;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.User;

import java.io.IOException;

/**
 * Opened from ProfileActivity. A user without a password sets one through SetPasswordOperation;
 * a user with one changes it through ChangePasswordOperation, giving the current one too. Success
 * shows a message and closes the screen; errors, such as a wrong current password, are shown by
 * TeldetraBaseActivity.
 */
public class SetPasswordActivity extends TeldetraBaseActivity {

	/**
	 * Both operations share this id, since a given screen only ever sends one of the two kinds.
	 */
	private static final Integer REQUEST_ID_SET_PASSWORD = 0;

	private ImageView imageViewSetPasswordBack;
	private TextView textViewSetPasswordTitle;
	private EditText editTextSetPasswordOld;
	private EditText editTextSetPasswordNew;
	private Button buttonSetPasswordSave;

	/**
	 * Read once at creation, so the chosen form holds for the screen's whole life, even after a
	 * password gets set.
	 */
	private boolean hasPassword;

	/**
	 * The password sent with the running request, stored on the user once it succeeds.
	 */
	private String newPassword;

	public SetPasswordActivity() {
		super(R.layout.set_password, false);
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {

		findViewById(R.id.layoutMainContainerSetPassword).setBackgroundDrawable(
				new BitmapDrawable(getResources(), UiEngine.Bitmaps.APP_BACKGROUND));

		imageViewSetPasswordBack = (ImageView) findViewById(R.id.imageViewSetPasswordBack);
		textViewSetPasswordTitle = (TextView) findViewById(R.id.textViewSetPasswordTitle);
		editTextSetPasswordOld = (EditText) findViewById(R.id.editTextSetPasswordOld);
		editTextSetPasswordNew = (EditText) findViewById(R.id.editTextSetPasswordNew);
		buttonSetPasswordSave = (Button) findViewById(R.id.buttonSetPasswordSave);

		// Needs a stored account: getUserAccount is dereferenced with no null check.
		hasPassword = UserManager.getInstance().getUserAccount().getHasPassword();

		// The same texts as the link in ProfileActivity that opens this screen.
		textViewSetPasswordTitle.setText(hasPassword ? R.string.profile_change_password : R.string.profile_set_password);
		editTextSetPasswordOld.setVisibility(hasPassword ? View.VISIBLE : View.GONE);

		imageViewSetPasswordBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		buttonSetPasswordSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				savePassword();
			}
		});
	}

	private void savePassword() {
		String oldPassword = editTextSetPasswordOld.getText().toString();
		String password = editTextSetPasswordNew.getText().toString();

		// Kept at send time so the result stores what was sent, not whatever the field holds when
		// the answer arrives.
		newPassword = password;
		TeldetraBaseOperation<Void> operation;
		if (hasPassword) {
			// The old password is read even when its field is hidden, but it is used only in this
			// branch.
			operation = new ChangePasswordOperation(REQUEST_ID_SET_PASSWORD, true, this, oldPassword, password);
		} else {
			// Setting a password needs no old one; the account's auth token is sent instead.
			operation = new SetPasswordOperation(REQUEST_ID_SET_PASSWORD, true, this,
					UserManager.getInstance().getUserAccount().getAuthToken(), password);
		}
		operation.addRequestObserver(this);
		operation.execute();
	}

	@Override
	public void handleRequestFinished(Object requestId, Throwable error, Object resultObject) {
		super.handleRequestFinished(requestId, error, resultObject);

		// After an error the account is left untouched and the screen stays open, so the user can
		// try again.
		if (REQUEST_ID_SET_PASSWORD.equals(requestId) && error == null) {
			// The silent login signs in with the stored password, so the new one is stored, and
			// the user is saved with the new token the operation put on it.
			User user = UserManager.getInstance().getUserAccount();
			user.setPassword(newPassword);
			// When this screen is opened again it offers the change form.
			user.setHasPassword(true);
			try {
				// If saving fails, only the in-memory account holds the new password; the toast
				// and the close still follow.
				UserManager.getInstance().saveUserAccount(user);
			} catch (IOException e) {
				e.printStackTrace();
			}

			Toast.makeText(this, R.string.set_password_done, Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
