/*
 * Shows the signed-in account from UserManager and lets the user edit name, birthday, mobile
 * number and picture, toggle the social feed, open the password screen, deactivate a premium
 * bundle and browse friends and their playlists. Edit mode is a set of visibility switches:
 * editClick() shows the edit fields, cancelClick() restores the read-only views, and
 * handleUiOnOpen() fills the read-only views from the account. Every backend call is an operation
 * object that reports back through handleRequestFinished, which picks its branch by comparing the
 * request id. The fields user, editClick, selectedPicture, friendName and checkedRadioButtonId
 * carry state between a click and the later result of that operation.
 */
package com.dalrodor.teldetra.android.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.Engine;
import com.dalrodor.teldetra.android.controller.backend.ProfileOperations.UpdateProfileOperation;
import com.dalrodor.teldetra.android.controller.backend.SignupProfilePictureOperation;
import com.dalrodor.teldetra.android.controller.backend.playlistOperations.ListFriendPlaylistsOperation;
import com.dalrodor.teldetra.android.controller.backend.premium.DeActivateBundleOperation;
import com.dalrodor.teldetra.android.controller.backend.socialOperations.GetFriendsOperation;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.Friend;
import com.dalrodor.teldetra.android.model.Playlist;
import com.dalrodor.teldetra.android.model.User;
import com.dalrodor.teldetra.android.view.Adapters.FriendAdapter;
import com.s2c.android.bitmaploader.ImageConfiguration;
import com.s2c.android.bitmaploader.ImageLoaderManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.Utilities;

@SuppressLint("SimpleDateFormat")
public class ProfileActivity extends TeldetraBaseActivity implements OnClickListener, RequestObserver {

	public static final String SET_CHANGE_PASSWORD = "SET_CHANGE_PASSWORD";
	public static final String FRIEND_PLAYLISTS_KEY = "friendPlaylists";
	public static final String UPLOAD_PROFILE_PICTURE_REQUEST_ID = "change_profile_picture";

	/**
	 * Set to 0 by the settings tab and to 1 by the friends tab. A friends request is sent only on
	 * a tap of the friends tab while the value is still 0, so repeated taps on that tab send
	 * nothing.
	 */
	int checkedRadioButtonId;

	/**
	 * Request code given to startActivityForResult for the gallery pick. onActivityResult handles
	 * it in the same branch as ACTIVITY_SELECT_CAMERA.
	 */
	private static final int ACTIVITY_SELECT_IMAGE = 1;
	private static final int ACTIVITY_SELECT_CAMERA = 2;
	public static final String REQUEST_ID_UPDATE_PROFILE = "REQUEST_ID_UPDATE_PROFILE";
	public static final String REQUEST_ID_GET_FRIEND_PLAYLISTS = "REQUEST_ID_GET_FRIEND_PLAYLISTS";
	/**
	 * handleRequestFinished compares request ids with ==, so a branch matches only when the
	 * operation returns this same String object.
	 */
	public static String REQUEST_ID_GET_FRIENDS = "REQUEST_ID_GET_FRIENDS";
	/**
	 * Boxed once, so the Integer passed to DeActivateBundleOperation is the same object that
	 * handleRequestFinished tests with ==.
	 */
	private static final Integer REQUEST_ID_DEACTIVATE = 125;
	/**
	 * Static, so every instance of this screen shares it. editClick uses it to fill the birthday
	 * field in the same "dd MMM yyyy" form that saveClick parses.
	 */
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
	RelativeLayout relativeLayoutProfileTopHeader;
	RelativeLayout relativeLayoutProfileLanguageSwitch;
	RelativeLayout relativeLayoutProfileSocialFeed;
	Button buttonDeactivateBundle;
	LinearLayout linearLayoutProfileUserInfo;
	LinearLayout linearLayoutProfileEmail;
	LinearLayout linearLayoutProfileLangugae;
	LinearLayout linearlayoutProfileSocialFeed;
	LinearLayout linearLayoutProfilePassword;
	LinearLayout layoutPorfileMobile;
	RadioGroup radioGroupProfileOptions;
	ListView listViewProfileFriends;
	/**
	 * Holds the name of the friend clicked most recently. onClick sets it, and the playlists
	 * branch of handleRequestFinished reads it when the result arrives.
	 */
	String friendName = "";
	TextView textViewProfileChangeImage;
	TextView textViewProfileEdit;
	TextView textViewProfileCancel;
	TextView textViewProfileSave;
	TextView textViewProfileSetPassword;

	ImageView imageViewProfileBack;
	ImageView imageViewProfileImage;
	ImageView imageViewProfileSocialOnHider;
	ImageView imageViewProfileSocialOffHider;
	ImageView imageViewProfileLangEnHider;
	ImageView imageViewProfileLangArHider;

	TextView textViewProfileName;
	TextView textViewProfileEmail;
	TextView textViewProfileBirthDate;
	TextView textViewProfileMobileNum;
	TextView textViewProfileMembership;
	ScrollView scrollViewProfileSettings;

	RadioButton radioButtonProfileFriends;
	RadioButton radioButtonProfileSettings;

	// friends
	List<Friend> listFriends = null;
	/**
	 * Built once in doOnCreate and attached to the list only after the first friends result
	 * arrives.
	 */
	FriendAdapter friendAdapter;

	// temp objects for saving mode
	EditText editTextProfileMobileNum;
	EditText editTextProfileBirthday;
	EditText editTextProfileName;

	// status
	boolean editClick;

	// birth date picker
	RegistrationActivity.DatePickerFragment birthDatePicker;

	// values
	User user;
	SimpleDateFormat SDF_DATE;

	boolean stopScrollParent = false;
	boolean stopScrollChild = true;
	int[] profileHeaderPositionCoordinates;
	int scrollingAcceptedError = 10;
	/**
	 * Built once in doOnCreate with a square size taken from a dimension resource. cancelClick
	 * reuses it to reload the stored picture.
	 */
	ImageConfiguration userImageConfiguration;
	int imageWidth, imageHeight;

	/**
	 * SDF_YEAR_ONLY and SDF_MONTH_ONLY produce strings that handleMembershipDate parses back to
	 * ints and compares with Calendar fields.
	 */
	SimpleDateFormat SDF_YEAR_ONLY = new SimpleDateFormat("yyyy", Locale.US);
	SimpleDateFormat SDF_MONTH_ONLY = new SimpleDateFormat("MM", Locale.US);
	/**
	 * Uses the app configuration's locale, so the month abbreviation in the "member since" text
	 * follows the app language rather than the device.
	 */
	SimpleDateFormat SDF_MONTH_YEAR_ONLY = new SimpleDateFormat("MMM - yyyy", Engine.getAppConfiguration().getLocale());
	SimpleDateFormat SDF_DAY_MONTH_YEAR = new SimpleDateFormat("dd-MM-yyyy");
	/**
	 * Formats the read-only birth date and parses the edited one, both with the device default
	 * locale.
	 */
	SimpleDateFormat SDF_DAY_MONTH_YEAR_PARSER = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
	SimpleDateFormat SDF_DATE_ONLY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	/** Selected picture file. */
	private File selectedPicture;
	/**
	 * Only read in onActivityResult, when the result has no URI but carries a Bitmap under the
	 * "data" extra.
	 */
	private File mCameraImageFile;
	/**
	 * The JPEG that onActivityResult writes when the picked image has no usable file path.
	 * onDestroy deletes it.
	 */
	File mTempFile;

	/**
	 * The layout and the two flags go to the base activity. The tab state starts at 0 so that the
	 * first tap on the friends tab fetches the list.
	 */
	public ProfileActivity() {
		super(R.layout.profile, true, true);
		checkedRadioButtonId = 0;
	}

	/**
	 * Finds every view first, because handleUiOnOpen and handleButtonsEvents read these fields. It
	 * then sets up the list footer and the deactivate button, loads the user picture, fills the
	 * screen and attaches the listeners.
	 */
	@Override
	protected void doOnCreate(Bundle savedInstanceState) {

		// initiate the activity components

		View mainContentView = findViewById(R.id.viewProfileMainContent);

		mainContentView.setBackgroundDrawable(new BitmapDrawable(getResources(), UiEngine.Bitmaps.APP_BACKGROUND));
		relativeLayoutProfileTopHeader = (RelativeLayout) findViewById(R.id.relativeLayoutProfileTopHeader);
		relativeLayoutProfileLanguageSwitch = (RelativeLayout) findViewById(R.id.relativeLayoutProfileLanguageSwitch);
		relativeLayoutProfileSocialFeed = (RelativeLayout) findViewById(R.id.relativeLayoutProfileSocialFeed);
		linearLayoutProfileUserInfo = (LinearLayout) findViewById(R.id.linearLayoutProfileUserInfo);
		layoutPorfileMobile = (LinearLayout) findViewById(R.id.layoutPorfileMobile);
		linearLayoutProfileEmail = (LinearLayout) findViewById(R.id.linearLayoutProfileEmail);
		linearlayoutProfileSocialFeed = (LinearLayout) findViewById(R.id.linearlayoutProfileSocialFeed);
		linearLayoutProfileLangugae = (LinearLayout) findViewById(R.id.linearLayoutProfileLangugae);
		linearLayoutProfilePassword = (LinearLayout) findViewById(R.id.linearLayoutProfilePassword);
		scrollViewProfileSettings = (ScrollView) findViewById(R.id.scrollViewProfileSettings);
		radioButtonProfileFriends = (RadioButton) findViewById(R.id.radioButtonProfileFriends);
		radioButtonProfileSettings = (RadioButton) findViewById(R.id.radioButtonProfileSettings);
		buttonDeactivateBundle = (Button) findViewById(R.id.buttonDeactivateBundle);

		radioGroupProfileOptions = (RadioGroup) findViewById(R.id.radioGroupProfileOptions);
		listViewProfileFriends = (ListView) findViewById(R.id.listViewProfileFriends);

		imageViewProfileBack = (ImageView) findViewById(R.id.imageViewProfileBack);
		imageViewProfileImage = (ImageView) findViewById(R.id.imageViewProfileImage);
		imageViewProfileSocialOnHider = (ImageView) findViewById(R.id.imageViewProfileSocialOnHider);
		imageViewProfileSocialOffHider = (ImageView) findViewById(R.id.imageViewProfileSocialOffHider);
		imageViewProfileLangEnHider = (ImageView) findViewById(R.id.imageViewProfileLangEnHider);
		imageViewProfileLangArHider = (ImageView) findViewById(R.id.imageViewProfileLangArHider);

		textViewProfileChangeImage = (TextView) findViewById(R.id.textViewProfileChangeImage);
		textViewProfileName = (TextView) findViewById(R.id.textViewProfileName);
		textViewProfileEmail = (TextView) findViewById(R.id.textViewProfileEmail);
		textViewProfileEdit = (TextView) findViewById(R.id.textViewProfileEdit);
		textViewProfileBirthDate = (TextView) findViewById(R.id.textViewProfileBirthDate);
		textViewProfileMobileNum = (TextView) findViewById(R.id.textViewProfileMobileNum);
		textViewProfileSetPassword = (TextView) findViewById(R.id.textViewProfileSetPassword);
		textViewProfileMembership = (TextView) findViewById(R.id.textViewProfileMembership);

		textViewProfileCancel = (TextView) findViewById(R.id.textViewProfileCancel);
		textViewProfileSave = (TextView) findViewById(R.id.textViewProfileSave);

		editTextProfileMobileNum = (EditText) findViewById(R.id.editTextProfileMobileNum);
		editTextProfileBirthday = (EditText) findViewById(R.id.editTextProfileBirthday);
		editTextProfileName = (EditText) findViewById(R.id.editTextProfileName);

		// adding an empty footer view to the friends list

		LinearLayout emptyFooterView = new LinearLayout(this);
		// Adds an empty footer whose height comes from a dimension resource, to pad the bottom of
		// the friends list. isSelectable is false and footer dividers are off, so the footer does
		// not react to taps and draws no line.
		emptyFooterView.setMinimumHeight((int) getResources().getDimension(R.dimen.base_activity_emppty_space_height));
		listViewProfileFriends.addFooterView(emptyFooterView, null, false);
		listViewProfileFriends.setFooterDividersEnabled(false);

		// True only when the account has a premium package and that package is not deactivated.
		// The ternary just returns the same boolean.
		boolean isMyBundleActive = UserManager.getInstance().getUserAccount().getPremiumPackage() != null
				&& !UserManager.getInstance().getUserAccount().getPremiumPackage().isDeactivated() ? true : false;

		// The button is visible only when the system configuration and its service are both
		// non-null, isAlgeria() is true and the bundle is active. It is GONE in every other case.
		if (UiEngine.getSystemConfiguration() != null && UiEngine.getSystemConfiguration().service != null
				&& UiEngine.getSystemConfiguration().service.isAlgeria() && isMyBundleActive)
			buttonDeactivateBundle.setVisibility(View.VISIBLE);
		else
			buttonDeactivateBundle.setVisibility(View.GONE);

		// initiate the user

		user = UserManager.getInstance().getUserAccount();

		// initiate the variables used
		profileHeaderPositionCoordinates = new int[2];

		friendAdapter = new FriendAdapter(this, this);

		// The placeholder drawable is passed along with the square size, a fixed dimension, and
		// the two flags.
		userImageConfiguration = new ImageConfiguration(false, true,
				(int) getResources().getDimension(R.dimen.profile_user_img_width_height),
				(int) getResources().getDimension(R.dimen.profile_user_img_width_height), this,
				R.drawable.place_holder);

		// loading the user basic data to the screen

		ImageLoaderManager.loadUserImage(user, imageViewProfileImage, userImageConfiguration);

		textViewProfileName.setSelected(true);
		textViewProfileEmail.setSelected(true);

		SDF_DATE = new SimpleDateFormat("dd-MM-yyyy  hh:mm a", Locale.US);

		// With no key listener the birthday field cannot be typed into. Its text comes only from
		// the DatePickerFragment opened by its click listener.
		editTextProfileBirthday.setKeyListener(null);

		// setting the data on the ui

		handleUiOnOpen();

		ViewTreeObserver viewTreeObserver = imageViewProfileImage.getViewTreeObserver();

		// Records the image view's measured size before each draw. Returning true lets the draw go
		// on. The listener is never removed, so it runs on every pre-draw pass.
		viewTreeObserver.addOnPreDrawListener(new OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {

				imageHeight = imageViewProfileImage.getMeasuredHeight();
				imageWidth = imageViewProfileImage.getMeasuredWidth();
				return true;
			}
		});

		handleButtonsEvents();

	}

	/**
	 * Puts the screen back into read-only state and refills all texts from the account. It runs on
	 * create and after each successful profile update.
	 */
	private void handleUiOnOpen() {

		// hiding or showing the mobile number

		user = UserManager.getInstance().getUserAccount();

		// The mobile row is hidden when Utilities.isNullString reports the number as null.
		// editClick shows the row again so a number can be added.
		if (!Utilities.isNullString(user.getMobileNumber())) {

			layoutPorfileMobile.setVisibility(View.VISIBLE);

		} else {

			layoutPorfileMobile.setVisibility(View.GONE);
		}

		// edit mode
		textViewProfileChangeImage.setVisibility(View.GONE);
		editTextProfileName.setVisibility(View.GONE);
		editTextProfileBirthday.setVisibility(View.GONE);
		editTextProfileMobileNum.setVisibility(View.GONE);

		textViewProfileSave.setVisibility(View.GONE);
		textViewProfileCancel.setVisibility(View.GONE);

		textViewProfileEmail.setText(user.getEmail() != null ? user.getEmail() : "");
		textViewProfileName.setText(user.getName() != null ? user.getName() : "");
		textViewProfileBirthDate.setText(user.getBirthDate() != null ? SDF_DAY_MONTH_YEAR_PARSER.format(user.getBirthDate()) : "");
		// Any number containing the text "null" shows as blank; for example, "null" stored as text
		// prints nothing.
		textViewProfileMobileNum.setText(user.getMobileNumber() != null && !user.getMobileNumber().contains("null") ? user.getMobileNumber() : "");
		// Wrapping the label in <u> through Html.fromHtml underlines it. The text is "change
		// password" or "set password", chosen by getHasPassword.
		textViewProfileSetPassword.setText(user.getHasPassword() ? Html.fromHtml("<u>" + getResources().getString(R.string.profile_change_password) + "</u>") : Html.fromHtml("<u>" + getResources().getString(R.string.profile_set_password) + "</u>"));
		textViewProfileMembership.setText(getResources().getString(R.string.profile_member_since) + " " + handleMembershipDate(user.getSubscriptionDate()));

		// Only one of the two social hider images is visible at a time, chosen by the current feed
		// flag.
		if (user.getSocialFeed()) {
			imageViewProfileSocialOnHider.setVisibility(View.VISIBLE);
			imageViewProfileSocialOffHider.setVisibility(View.GONE);
		} else {
			imageViewProfileSocialOffHider.setVisibility(View.VISIBLE);
			imageViewProfileSocialOnHider.setVisibility(View.GONE);
		}

		if (UiEngine.isCurrentLanguageRTL(this)) {

			imageViewProfileLangEnHider.setVisibility(View.GONE);
			imageViewProfileLangArHider.setVisibility(View.VISIBLE);

		} else {

			imageViewProfileLangEnHider.setVisibility(View.VISIBLE);
			imageViewProfileLangArHider.setVisibility(View.GONE);
		}

		// The tab group is shown only when getIsFacebookConnected is true; otherwise only the
		// settings content can be reached.
		if (user.getIsFacebookConnected() == true) {
			radioGroupProfileOptions.setVisibility(View.VISIBLE);
		} else {
			radioGroupProfileOptions.setVisibility(View.GONE);
		}

	}

	/**
	 * Returns the full date only when the year and month match today. A different year gives just
	 * the year, and the same year with a different month gives "MMM - yyyy". For example, 05 Mar
	 * 2021 seen in 2024 gives "2021", seen in August 2021 gives "Mar - 2021", and seen in March
	 * 2021 gives "05-03-2021". A null date or any exception gives the fixed fallback string.
	 */
	private String handleMembershipDate(Date memberDate) {

		String membership = "2013";

		if (memberDate != null) {

			try {

				membership = SDF_DAY_MONTH_YEAR.format(memberDate);

				if (Integer.parseInt(SDF_YEAR_ONLY.format(memberDate)) != Calendar.getInstance().get(Calendar.YEAR)) {

					membership = SDF_YEAR_ONLY.format(memberDate);

				} else if (Integer.parseInt(SDF_MONTH_ONLY.format(memberDate)) != Calendar.getInstance().get(Calendar.MONTH) + 1) {

					membership = SDF_MONTH_YEAR_ONLY.format(memberDate);

				}

			} catch (Throwable e) {
				e.printStackTrace();
				membership = "2013";
			}
		}

		return membership;

	}

	/**
	 * Switches to edit mode by hiding the read-only texts, email, tabs, language, social feed and
	 * password rows, and showing the edit fields with Save and Cancel. It then copies the current
	 * values into those fields.
	 */
	private void editClick() {

		layoutPorfileMobile.setVisibility(View.VISIBLE);

		editClick = true;

		textViewProfileChangeImage.setVisibility(View.VISIBLE);

		imageViewProfileBack.setVisibility(View.GONE);
		textViewProfileEdit.setVisibility(View.GONE);
		textViewProfileCancel.setVisibility(View.VISIBLE);
		textViewProfileSave.setVisibility(View.VISIBLE);

		textViewProfileName.setVisibility(View.GONE);
		editTextProfileName.setVisibility(View.VISIBLE);

		textViewProfileBirthDate.setVisibility(View.GONE);
		editTextProfileBirthday.setVisibility(View.VISIBLE);

		textViewProfileMobileNum.setVisibility(View.GONE);
		editTextProfileMobileNum.setVisibility(View.VISIBLE);

		linearLayoutProfileEmail.setVisibility(View.GONE);
		radioGroupProfileOptions.setVisibility(View.GONE);
		linearLayoutProfileLangugae.setVisibility(View.GONE);
		linearlayoutProfileSocialFeed.setVisibility(View.GONE);
		linearLayoutProfilePassword.setVisibility(View.GONE);

		// getting the data into the edit text fields

		if (user.getMobileNumber() != null && user.getMobileNumber().length() > 0
				&& !user.getMobileNumber().equalsIgnoreCase("null"))
			editTextProfileMobileNum.setText(user.getMobileNumber());
		if (user.getBirthDate() != null) {
			editTextProfileBirthday.setText(dateFormatter.format(user.getBirthDate()));
		}

		if (user.getName() != null && user.getName().length() > 0)
			editTextProfileName.setText(user.getName());

		handlePlayerIconVisibility(false);

	}

	/**
	 * Leaves edit mode and shows the read-only layout again. It runs on Cancel and also from
	 * handleRequestFinished after a profile update succeeds.
	 */
	@SuppressWarnings("deprecation")
	private void cancelClick() {

		// Reads the account again so that the tab group visibility below reflects the current
		// account.
		user = UserManager.getInstance().getUserAccount();

		editClick = false;

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Uses the Cancel view's window token to close the soft keyboard left open by the edit
		// fields.
		imm.hideSoftInputFromWindow(textViewProfileCancel.getWindowToken(), 0);

		textViewProfileChangeImage.setVisibility(View.GONE);
		imageViewProfileBack.setVisibility(View.VISIBLE);
		textViewProfileEdit.setVisibility(View.VISIBLE);
		textViewProfileCancel.setVisibility(View.GONE);
		textViewProfileSave.setVisibility(View.GONE);

		textViewProfileName.setVisibility(View.VISIBLE);
		editTextProfileName.setVisibility(View.GONE);

		textViewProfileBirthDate.setVisibility(View.VISIBLE);
		editTextProfileBirthday.setVisibility(View.GONE);

		textViewProfileMobileNum.setVisibility(View.VISIBLE);
		editTextProfileMobileNum.setVisibility(View.GONE);

		linearLayoutProfileEmail.setVisibility(View.VISIBLE);

		linearLayoutProfilePassword.setVisibility(View.VISIBLE);

		if (user.getIsFacebookConnected() == true) {
			radioGroupProfileOptions.setVisibility(View.VISIBLE);
		} else {
			radioGroupProfileOptions.setVisibility(View.GONE);
		}
		linearLayoutProfileLangugae.setVisibility(View.GONE);

		linearlayoutProfileSocialFeed.setVisibility(View.VISIBLE);

		// Mobile and birthday are cleared so the next editClick refills them. The name field keeps
		// its text and is overwritten on the next edit only when the account has a non-empty name.
		editTextProfileMobileNum.setText("");
		editTextProfileBirthday.setText("");

		handlePlayerIconVisibility(true);

		// Reloading the stored image discards any picked but unsaved preview, and the picture is
		// not uploaded.
		selectedPicture = null;
		ImageLoaderManager.loadUserImage(user, imageViewProfileImage, userImageConfiguration);
	}

	/**
	 * Validates the mobile number and copies the edited values into the account object. The
	 * picture upload and the profile update start as separate operations. The layout stays in edit
	 * form until the update's result reaches handleRequestFinished, which calls cancelClick.
	 */
	private void saveClick() {

		User tempUser = UserManager.getInstance().getUserAccount();

		// The mobile number is accepted when empty or at least 9 characters long. With 1 to 8
		// characters only a toast is shown, and nothing is saved: the screen stays in edit mode.
		if (editTextProfileMobileNum.getText().toString() != null
				&& (editTextProfileMobileNum.getText().toString().length() == 0 || editTextProfileMobileNum.getText()
						.toString().length() >= 9)) {
			tempUser.setMobileNumber(editTextProfileMobileNum.getText().toString());
		} else {
			Toast.makeText(this, getResources().getString(R.string.mobile_number_short), Toast.LENGTH_LONG).show();
			return;
		}

		editClick = false;

		// The name is set even when the field is empty, so an empty field saves an empty name.
		if (editTextProfileName.getText().toString() != null) {
			tempUser.setName(editTextProfileName.getText().toString());
		}
		// An empty birthday field leaves the stored date as it is.
		if (editTextProfileBirthday.getText().toString() != null
				&& editTextProfileBirthday.getText().toString().length() > 0) {
			try {
				// This parses the same "dd MMM yyyy" default-locale pattern that editClick writes
				// through dateFormatter, so an unchanged field round-trips.
				Date tempDate = SDF_DAY_MONTH_YEAR_PARSER.parse(editTextProfileBirthday.getText().toString());
				tempUser.setBirthDate(tempDate);
			} catch (ParseException e) {
				// When parsing fails, the raw text is shown in a toast and the old birth date is
				// kept, but the save still goes ahead.
				Toast.makeText(this, editTextProfileBirthday.getText().toString(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}

		// check picture change
		if (selectedPicture != null) {
			// The upload has its own request id, which has no branch in handleRequestFinished, so
			// a successful upload changes nothing on this screen by that route.
			new SignupProfilePictureOperation(UPLOAD_PROFILE_PICTURE_REQUEST_ID, selectedPicture,
					TeldetraApplication.getContext(), this).execute();
			// Uploaded once: a later save without a new pick sends no picture.
			selectedPicture = null;

		}

		// Registering this activity as observer routes the result to the REQUEST_ID_UPDATE_PROFILE
		// branch of handleRequestFinished, or to the base class on error.
		UpdateProfileOperation updateProfileOperation = new UpdateProfileOperation(REQUEST_ID_UPDATE_PROFILE, true,
				this, tempUser);
		updateProfileOperation.addRequestObserver(this);
		updateProfileOperation.execute();

		handlePlayerIconVisibility(true);

	}

	/**
	 * Asks for confirmation before deactivating. The positive button starts
	 * DeActivateBundleOperation, and the negative button's empty listener only closes the dialog.
	 */
	public void showConfirmDeactivateDialog() {
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.deactivate_title));
		String bundleName = "";
		if (UserManager.getInstance().getUserAccount().getPremiumPackage() != null
				&& UserManager.getInstance().getUserAccount().getPremiumPackage().getBundle() != null)
			bundleName = UserManager.getInstance().getUserAccount().getPremiumPackage().getBundle().getName();
		// deactivate_msg is used as a format string. The bundle name fills its placeholder, and an
		// empty string is used when there is no package, bundle or name.
		dialog.setMessage(String.format(getString(R.string.deactivate_msg), Utilities.isNullString(bundleName) ? "" : bundleName));
		dialog.setCancelable(true);
		dialog.setPositiveButton(getString(R.string.deactivate), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				DeActivateBundleOperation operation = new DeActivateBundleOperation(REQUEST_ID_DEACTIVATE, true,
						ProfileActivity.this);
				operation.addRequestObserver(ProfileActivity.this);
				operation.execute();
			}
		});
		dialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		AlertDialog alert = dialog.create();
		alert.show();
	}

	/**
	 * Attaches every click handler. It must run after doOnCreate has found the views it uses.
	 */
	private void handleButtonsEvents() {

		buttonDeactivateBundle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				showConfirmDeactivateDialog();

			}
		});

		textViewProfileChangeImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The link is visible only in edit mode. The extra check keeps a tap outside edit
				// mode from opening the picker.
				if (editClick) {
					// ACTION_PICK on the external images URI returns a content URI.
					// onActivityResult receives it under ACTIVITY_SELECT_IMAGE.
					Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

					startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
				}

			}
		});

		radioButtonProfileSettings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Resetting the state lets the next friends tap check again whether the list is
				// loaded.
				checkedRadioButtonId = 0;

				scrollViewProfileSettings.setVisibility(View.VISIBLE);

				listViewProfileFriends.setVisibility(View.GONE);

				textViewProfileEdit.setVisibility(View.VISIBLE);

			}
		});

		imageViewProfileBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				ProfileActivity.this.finish();
			}
		});

		radioButtonProfileFriends.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				scrollViewProfileSettings.setVisibility(View.GONE);
				textViewProfileEdit.setVisibility(View.GONE);

				listViewProfileFriends.setVisibility(View.VISIBLE);
				// A request goes out only when coming from the settings tab and before any friends
				// result is stored. Switching tabs again while a request is still pending sends a
				// second one, because listFriends is still null.
				if (checkedRadioButtonId == 0) {
					if (listFriends == null) {
						// getFriends
						GetFriendsOperation getFriendsOperation = new GetFriendsOperation(REQUEST_ID_GET_FRIENDS, true,
								ProfileActivity.this);
						getFriendsOperation.addRequestObserver(ProfileActivity.this);
						getFriendsOperation.execute();
					}
				}

				checkedRadioButtonId = 1;
			}
		});

		editTextProfileBirthday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A new picker is made on each tap. It is given the birthday field to write the
				// chosen date into.
				birthDatePicker = new RegistrationActivity.DatePickerFragment();
				birthDatePicker.setEditText(editTextProfileBirthday);

				birthDatePicker.show(getSupportFragmentManager(), "DatePicker");
			}
		});

		textViewProfileEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				editClick();

			}
		});

		textViewProfileCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				cancelClick();
			}
		});

		textViewProfileSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				saveClick();

			}
		});

		relativeLayoutProfileLanguageSwitch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This only shows the language-change alert; the row itself changes no state here.
				UiEngine.showLanguageChangeMessageAlert(ProfileActivity.this);
			}
		});

		relativeLayoutProfileSocialFeed.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				doSwitchSocialFeed();

			}
		});

		textViewProfileSetPassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(ProfileActivity.this, SetPasswordActivity.class);
				startActivity(i);

			}
		});

	}

	/**
	 * Flips the social feed flag on the user field in memory before the request is sent. The hider
	 * images change only when a successful result makes handleRequestFinished call handleUiOnOpen.
	 */
	private void doSwitchSocialFeed() {

		User tempUser = user;
		tempUser.setSocialFeed(!user.getSocialFeed());

		UpdateProfileOperation updateProfileOperation = new UpdateProfileOperation(REQUEST_ID_UPDATE_PROFILE, true,
				this, tempUser);
		updateProfileOperation.addRequestObserver(this);
		updateProfileOperation.execute();

	}

	/**
	 * Sends each successful result to its branch by comparing requestId with ==. A result with an
	 * id that has no branch is ignored, and every failure goes to the base activity.
	 */
	@Override
	public void handleRequestFinished(Object requestId, Throwable throwable, Object resultObject) {

		if (throwable == null) {

			if (requestId == REQUEST_ID_GET_FRIENDS && resultObject != null) {

				listFriends = (List<Friend>) resultObject;
				friendAdapter.setListFriends(listFriends);
				friendAdapter.notifyDataSetChanged();
				// Setting the adapter again on each friends result is harmless, because the
				// adapter already holds the new list.
				listViewProfileFriends.setAdapter(friendAdapter);
				listViewProfileFriends.setVisibility(View.VISIBLE);

			} else if (requestId == REQUEST_ID_GET_FRIEND_PLAYLISTS && resultObject != null) {

				List<Playlist> friendPlaylists = (List<Playlist>) resultObject;

				Intent i = new Intent(ProfileActivity.this, FriendPlaylistsActivity.class);

				i.putExtra(FRIEND_NAME_KEY, friendName);
				// The cast to Serializable needs the returned list to be a Serializable
				// implementation; otherwise it throws ClassCastException here.
				i.putExtra(FRIEND_PLAYLISTS_KEY, (Serializable) friendPlaylists);
				startActivity(i);

			} else if (requestId == REQUEST_ID_UPDATE_PROFILE) {

				user = UserManager.getInstance().getUserAccount();

				// cancelClick restores the read-only layout first. handleUiOnOpen then sets the
				// final visibility of the mobile row and the tabs and refreshes every text from
				// the updated account.
				cancelClick();
				handleUiOnOpen();

			} else if (requestId == REQUEST_ID_DEACTIVATE) {

				// The success message uses the error dialog helper with a null title. Hiding the
				// button stops the bundle from being deactivated a second time.
				Utilities.instance().showErrorDialog(ProfileActivity.this, null,
						getString(R.string.deactivate_success));
				buttonDeactivateBundle.setVisibility(View.GONE);
			}

		} else {
			super.handleRequestFinished(requestId, throwable, resultObject);
		}

	}

	public static final String FRIEND_NAME_KEY = "friendName";

	@Override
	public void onClick(View v) {

		// FriendAdapter is expected to set both tags on each row view. friendName is kept in a
		// field because the playlists arrive later in handleRequestFinished.
		String friendId = (String) v.getTag(R.id.profile_activity_friend_tag);

		friendName = (String) v.getTag(R.id.profile_activity_friend_name_tag);

		ListFriendPlaylistsOperation listFriendPlaylistsOperation = new ListFriendPlaylistsOperation(
				REQUEST_ID_GET_FRIEND_PLAYLISTS, true, ProfileActivity.this, friendId);

		listFriendPlaylistsOperation.addRequestObserver(this);

		listFriendPlaylistsOperation.execute();

	}

	/**
	 * Turns a picked image into a preview bitmap and into selectedPicture, which saveClick uploads
	 * later. Results other than RESULT_OK are ignored and leave the previous selection in place.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Bitmap yourSelectedImage = null;

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ACTIVITY_SELECT_IMAGE:
			case ACTIVITY_SELECT_CAMERA:
				try {
					Uri selectedImage = data.getData();
					if (selectedImage != null) {
						// Asks the content resolver for the image's file path. The cursor is
						// closed in finally even when reading the column throws.
						String[] filePathColumn = { MediaStore.Images.Media.DATA };
						Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
						String filePath;
						try {
							cursor.moveToFirst();
							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							filePath = cursor.getString(columnIndex);
						} finally {
							cursor.close();
						}
						// A provider without a file path gives an empty one, which does not exist,
						// so the picture is decoded from its stream below.
						selectedPicture = new File(filePath != null ? filePath : "");
					} else if (selectedImage == null && data.getExtras() != null
							&& (data.getExtras().get("data") instanceof Bitmap)) {
						
						selectedPicture = mCameraImageFile;

					}

					// When a real file exists, it is decoded with sampling to about the size of
					// the image view, which keeps large photos small in memory.
					if (selectedPicture.exists()) {
						yourSelectedImage = RegistrationProfilePictureActivity.decodeSampledBitmapFromFile(
								selectedPicture.getAbsolutePath(), imageViewProfileImage.getWidth(),
								imageViewProfileImage.getHeight());
					} else {
						// With no usable file, the full image is decoded from the URI stream. It
						// is then re-encoded as JPEG at quality 40 and written to a private app
						// file, so the upload has a file to send.
						BitmapFactory.Options options = new BitmapFactory.Options();

						InputStream inputStream = getContentResolver().openInputStream(data.getData());
						yourSelectedImage = BitmapFactory.decodeStream(inputStream, null, options);
						inputStream.close();

						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						yourSelectedImage.compress(Bitmap.CompressFormat.JPEG, 40, bytes);

						// The same file name is used on every pick, so each new pick overwrites
						// the last temporary picture.
						mTempFile = getFileStreamPath(Environment.DIRECTORY_DOCUMENTS + "temp.jpg");

						mTempFile.getParentFile().mkdirs();

						FileOutputStream fileOutputStream = new FileOutputStream(mTempFile);
						fileOutputStream.write(bytes.toByteArray());
						fileOutputStream.close();
						selectedPicture = mTempFile;
					}

					// The EXIF orientation is read from the file chosen above, which may be the
					// re-encoded copy. Only the 90, 180 and 270 degree tags rotate the bitmap;
					// every other value leaves it as it is.
					ExifInterface exif = new ExifInterface(selectedPicture.getAbsolutePath());
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

					switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						yourSelectedImage = RegistrationProfilePictureActivity.RotateBitmap(yourSelectedImage, 90);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						yourSelectedImage = RegistrationProfilePictureActivity.RotateBitmap(yourSelectedImage, 180);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						yourSelectedImage = RegistrationProfilePictureActivity.RotateBitmap(yourSelectedImage, 270);
						break;
					default:
						break;
					}

					// Crops the bitmap to a round shape sized by the image view's current width.
					yourSelectedImage = Utilities.getRoundedShape(yourSelectedImage, imageViewProfileImage.getWidth());

				} catch (Exception e) {
					e.printStackTrace();
					// Any failure while resolving, decoding, writing or rotating shows an alert
					// with the exception text. selectedPicture may already have been set before
					// the failure.
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
					alertBuilder.setTitle(R.string.attention);
					alertBuilder.setMessage("Unexpected error while loading picture.\n"
							+ e.getMessage() + " : "
							+ e.getLocalizedMessage());
					alertBuilder.setNegativeButton(android.R.string.ok, null);
					alertBuilder.show();
				}

				break;

			default:
				break;
			}

			// Only the on-screen preview changes here. The picture is sent only when Save is
			// pressed.
			if (yourSelectedImage != null) {

				imageViewProfileImage.setImageBitmap(yourSelectedImage);
				imageViewProfileImage.setScaleType(ScaleType.CENTER_CROP);
			}
		}
	}

	/**
	 * Clears the backgrounds and unbinds the drawables of the main content tree once the screen is
	 * destroyed, then deletes the temporary JPEG if one was written.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		scrollViewProfileSettings.setBackgroundResource(0);
		relativeLayoutProfileTopHeader.setBackgroundResource(0);
		imageViewProfileBack.setBackgroundResource(0);
		linearLayoutProfileUserInfo.setBackgroundResource(0);
		imageViewProfileImage.setBackgroundResource(0);

		unbindDrawables(findViewById(R.id.viewProfileMainContent));

		if (mTempFile != null) {
			mTempFile.delete();
		}
	}

}
