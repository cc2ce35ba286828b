/*
 * Runs the profile screen and the screens it opens as a user would: showing and editing the
 * profile, picking and uploading a picture, the social feed switch, the password change, the
 * friends tab and deactivating a package. Each change is checked on screen and then on the server,
 * by signing in again and reading the user back. Picture picking goes through the Gallery content
 * provider created under the media authority. Two static fields set Gallery's answers, and the
 * picture test changes them between its steps.
 */
package com.dalrodor.teldetra.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.model.Playlist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import teldetra.start.Host;
import teldetra.test.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile screen and the screens it opens, run as the user runs them. */
public class ProfileActivityTest extends AppTest {

    /**
     * A fresh folder for each test, holding the picked picture file.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The file that the gallery hands back for any picture. */
    static File galleryFile;
    /** Whether the gallery gives the picture's file path; without it, the picture is only a stream. */
    static boolean galleryGivesPath = true;

    /** Stands in for the device's media store: each picture's file path (the DATA column). */
    public static class Gallery extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Whatever the URI or the arguments, the cursor has one row in the DATA column: the
            // picked file's path, or null when galleryGivesPath is false, which leaves the app
            // only the URI's stream.
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            cursor.addRow(new Object[] { galleryGivesPath ? galleryFile.getAbsolutePath() : null });
            return cursor;
        }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    private boolean shown(int viewId) {
        // isShown is true only when the view and all its ancestors are visible, so a view inside a
        // hidden row also counts as not shown.
        return host.front().findViewById(viewId).isShown();
    }

    @Test
    public void showsTheProfileAndBackCloses() {
        ProfileActivity profile = signInAndOpen("anna@example.com", "anna1234", ProfileActivity.class);
        assertEquals("anna@example.com", text(R.id.textViewProfileEmail));
        assertEquals("Anna Berg", text(R.id.textViewProfileName));
        assertEquals("12 Apr 1990", text(R.id.textViewProfileBirthDate));
        assertEquals("4791234567", text(R.id.textViewProfileMobileNum));
        assertEquals("Member since 2014", text(R.id.textViewProfileMembership));
        assertEquals("Change password", text(R.id.textViewProfileSetPassword));
        // This user's social feed is on, so the on hider shows and the off hider does not.
        assertTrue(shown(R.id.imageViewProfileSocialOnHider) && !shown(R.id.imageViewProfileSocialOffHider));
        assertTrue(shown(R.id.radioGroupProfileOptions));
        // The deactivate button stays hidden outside the Algeria service.
        assertFalse(shown(R.id.buttonDeactivateBundle));
        // The language row stays hidden (ProfileActivity.cancelClick); its switch asks before a change.
        profile.findViewById(R.id.relativeLayoutProfileLanguageSwitch).performClick();
        assertEquals(profile.getString(R.string.language_change_msg), shadowOf((AlertDialog) Host.shownDialog()).getMessage());
        // Answered with the negative button, so the language is left as it is.
        answer(DialogInterface.BUTTON_NEGATIVE);

        clickAndWait(R.id.imageViewProfileBack);
        assertTrue(profile.isFinishing());

        // No mobile number, no Facebook: no mobile row, no friends tab.
        signIn("carl@example.com", "carl1234");
        open(ProfileActivity.class, null);
        assertFalse(shown(R.id.layoutPorfileMobile));
        assertFalse(shown(R.id.radioGroupProfileOptions));
    }

    @Test
    public void editCancelAndSaveStoreTheProfile() {
        signInAndOpen("anna@example.com", "anna1234", ProfileActivity.class);
        clickAndWait(R.id.textViewProfileEdit);
        type(R.id.editTextProfileName, "Someone Else");
        // Cancel drops the typed name, and the profile shows the stored one again.
        clickAndWait(R.id.textViewProfileCancel);
        assertEquals("Anna Berg", text(R.id.textViewProfileName));

        clickAndWait(R.id.textViewProfileEdit);
        assertEquals("Anna Berg", text(R.id.editTextProfileName));
        type(R.id.editTextProfileName, "Anna Lind");
        type(R.id.editTextProfileMobileNum, "4790000001");
        clickAndWait(R.id.editTextProfileBirthday);
        ((DatePickerDialog) Host.shownDialog()).updateDate(1991, 0, 5);
        // Months are zero-based in updateDate, so 1991, 0, 5 is 5 January and shows as 05 Jan 1991
        // once the positive button confirms it.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("05 Jan 1991", text(R.id.editTextProfileBirthday));
        clickAndWait(R.id.textViewProfileSave);
        // Saving leaves edit mode: the edit control is back and the name field is hidden.
        assertTrue(shown(R.id.textViewProfileEdit) && !shown(R.id.editTextProfileName));
        assertEquals("Anna Lind", text(R.id.textViewProfileName));
        assertEquals("05 Jan 1991", text(R.id.textViewProfileBirthDate));
        assertEquals("4790000001", text(R.id.textViewProfileMobileNum));

        // 1 to 8 digits: the toast, and nothing is saved.
        clickAndWait(R.id.textViewProfileEdit);
        type(R.id.editTextProfileMobileNum, "123");
        clickAndWait(R.id.textViewProfileSave);
        assertEquals(host.application().getString(R.string.mobile_number_short), ShadowToast.getTextOfLatestToast());
        // The refused save leaves the earlier number on screen.
        assertEquals("4790000001", text(R.id.textViewProfileMobileNum));

        // Signing in again reads the user from the server, which shows that the save reached it.
        signIn("anna@example.com", "anna1234");
        assertEquals("Anna Lind", user().getName());
        assertEquals("4790000001", user().getMobileNumber());
    }

    @Test
    public void pickedPictureIsPreviewedRoundAndUploadedOnSave() throws Exception {
        galleryFile = temp.newFile("picked.jpg");
        // A 300 by 200 picture is not square, so a square preview shows that the app reshaped it.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(galleryFile);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Creates Gallery under the media authority, so the picked content URI resolves to it.
        Robolectric.buildContentProvider(Gallery.class).create("media");
        ProfileActivity profile = signInAndOpen("anna@example.com", "anna1234", ProfileActivity.class);

        pickPicture(profile);
        int width = profile.findViewById(R.id.imageViewProfileImage).getWidth();
        Bitmap preview = ((BitmapDrawable) profile.imageViewProfileImage.getDrawable()).getBitmap();
        // The preview is a square whose side is the image view's width, whatever the picture's
        // shape.
        assertTrue(width > 0 && preview.getWidth() == width && preview.getHeight() == width);
        clickAndWait(R.id.textViewProfileSave);
        signIn("anna@example.com", "anna1234");
        // The user read back carries the SHA-1 of the uploaded bytes; %040x pads the hex to 40
        // digits, restoring the leading zeros that BigInteger drops.
        String sha1 = String.format("%040x",
                new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(galleryFile.toPath()))));
        assertEquals(sha1, user().getPhotoHash());

        // Saved once, the picture is not sent again; a picture picked and then cancelled is not sent.
        clickAndWait(R.id.textViewProfileEdit);
        clickAndWait(R.id.textViewProfileSave);
        pickPicture(profile);
        clickAndWait(R.id.textViewProfileCancel);
        clickAndWait(R.id.textViewProfileEdit);
        clickAndWait(R.id.textViewProfileSave);
        // Across three saves and one cancel, the picture upload request went out exactly once.
        assertEquals(1, Collections.frequency(server.requests(), "POST /maz-web/api/user/profile/picture"));

        // A gallery that gives no file path: the picture is read from its stream.
        galleryGivesPath = false;
        // The stream for the picked URI is served from the same file, so the picture still loads
        // and no attention alert shows.
        shadowOf(profile.getContentResolver()).registerInputStream(PICKED, new FileInputStream(galleryFile));
        pickPicture(profile);
        assertFalse(dialogShown(profile, R.string.attention));
        clickAndWait(R.id.textViewProfileCancel);
        // Reset because the field is static and later picks read it.
        galleryGivesPath = true;

        // The server refuses the upload (the picked file was emptied before Save): its own message.
        pickPicture(profile);
        new FileOutputStream(galleryFile).close();
        clickAndWait(R.id.textViewProfileSave);
        assertTrue(dialogShown(profile, R.string.upload_user_image_failed));
    }

    private static final Uri PICKED = Uri.parse("content://media/external/images/media/7");

    /** Edit, then Change picture in the user's pictures, and the gallery hands back a picture. */
    private void pickPicture(ProfileActivity profile) {
        clickAndWait(R.id.textViewProfileEdit);
        clickAndWait(R.id.textViewProfileChangeImage);
        // The picker is only recorded, not launched; its result is fed back by hand, carrying the
        // picked URI.
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(PICKED));
        host.idle(30000);
    }

    /** Whether an alert with that title shows. */
    private static boolean dialogShown(ProfileActivity profile, int title) {
        boolean shown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Every shown dialog is checked and the results are ORed, so any alert still showing
            // with that title counts, and dismissed ones don't.
            shown |= dialog instanceof AlertDialog && dialog.isShowing()
                    && profile.getString(title).equals(shadowOf((AlertDialog) dialog).getTitle());
        }
        return shown;
    }

    @Test
    public void socialFeedSwitchIsSaved() {
        signInAndOpen("anna@example.com", "anna1234", ProfileActivity.class);
        // One tap turns the feed off: the hiders swap, and the server then keeps false.
        clickAndWait(R.id.relativeLayoutProfileSocialFeed);
        assertTrue(shown(R.id.imageViewProfileSocialOffHider) && !shown(R.id.imageViewProfileSocialOnHider));
        signIn("anna@example.com", "anna1234");
        assertFalse(user().getSocialFeed());
    }

    @Test
    public void changePasswordRefusesAWrongOneAndTheNewOneSignsIn() {
        signInAndOpen("anna@example.com", "anna1234", ProfileActivity.class);
        host.front().findViewById(R.id.textViewProfileSetPassword).performClick();
        assertTrue(host.advance(3000, 30000));
        assertTrue(host.front() instanceof SetPasswordActivity);
        type(R.id.editTextSetPasswordOld, "wrong");
        type(R.id.editTextSetPasswordNew, "anna5678");
        clickAndWait(R.id.buttonSetPasswordSave);
        // A wrong old password brings up this message in an alert, closed with its positive
        // button.
        assertEquals("The old password is wrong.", shadowOf((AlertDialog) Host.shownDialog()).getMessage());
        answer(DialogInterface.BUTTON_POSITIVE);

        // Only the old password is typed again; the new one typed before stays in its field for
        // the second save.
        type(R.id.editTextSetPasswordOld, "anna1234");
        clickAndWait(R.id.buttonSetPasswordSave);
        assertEquals(host.application().getString(R.string.set_password_done), ShadowToast.getTextOfLatestToast());
        // the passwords went in the requests' bodies, not in their addresses
        assertFalse(server.requests().toString().contains("anna5678"));
        // After the toast, the password screen closes back to the profile.
        host.advance(1000, 10000);
        assertTrue(host.front() instanceof ProfileActivity);

        // Signing in with the old password leaves the token as it was, while the new password
        // yields a different one.
        String token = user().getAuthToken();
        signIn("anna@example.com", "anna1234");
        assertEquals(token, user().getAuthToken());
        signIn("anna@example.com", "anna5678");
        assertFalse(token.equals(user().getAuthToken()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void friendsTabListsFriendsAndATapOpensTheirPlaylists() {
        signInAndOpen("anna@example.com", "anna1234", ProfileActivity.class);
        clickAndWait(R.id.radioButtonProfileFriends);
        ListView friends = (ListView) host.front().findViewById(R.id.listViewProfileFriends);
        assertEquals("Bob Carter", ((TextView) friends.getChildAt(0).findViewById(R.id.textViewFriendItemName)).getText());
        assertEquals("Carl Diaz", ((TextView) friends.getChildAt(1).findViewById(R.id.textViewFriendItemName)).getText());

        friends.getChildAt(0).performClick();
        host.idle(30000);
        // peekNextStartedActivity reads the started intent without taking it, so host.advance can
        // still launch it.
        Intent next = shadowOf(host.application()).peekNextStartedActivity();
        assertEquals("Bob Carter", next.getStringExtra(ProfileActivity.FRIEND_NAME_KEY));
        // The friend's name and playlists travel in the intent's extras, the playlists as a
        // serialized list.
        List<Playlist> playlists = (List<Playlist>) next.getSerializableExtra(ProfileActivity.FRIEND_PLAYLISTS_KEY);
        assertEquals("Bob's Mix", playlists.get(1).getName());
        assertTrue(host.advance(3000, 30000));
        assertTrue(host.front() instanceof FriendPlaylistsActivity);
    }

    @Test
    public void deactivateShowsForAnActivePackageOfTheAlgeriaService() {
        startUp();
        signIn("bob@example.com", "bob12345");
        // The deployment for the Algeria service.
        UiEngine.getSystemConfiguration().service.setAlgeria(true);
        // Not paid yet, so the button stays hidden even for the Algeria service.
        assertFalse(open(ProfileActivity.class, null).buttonDeactivateBundle.isShown());

        server.markPaid("bob@example.com");
        // Signing in again picks up the paid package before the profile opens.
        signIn("bob@example.com", "bob12345");
        ProfileActivity profile = open(ProfileActivity.class, null);
        clickAndWait(R.id.buttonDeactivateBundle);
        // Confirms the deactivation: a success alert follows, the button hides, and the package
        // read back is deactivated.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(profile.getString(R.string.deactivate_success), shadowOf((AlertDialog) Host.shownDialog()).getMessage());
        assertFalse(profile.buttonDeactivateBundle.isShown());
        assertTrue(user().getPremiumPackage().isDeactivated());
    }
}
