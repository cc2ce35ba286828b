/*
 * Runs sign-in, registration, forgot password, the terms check, silent login and logout the way a
 * user would, through clicks, typed text and dialog answers. The helpers click and follow to the
 * next screen in front, read the dialog that is showing and find a clickable link inside a
 * dialog's view tree. After each action the tests check the screen in front, the stored user,
 * saved preferences and the user data file.
 */
package com.dalrodor.teldetra.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.Engine;
import com.dalrodor.teldetra.android.controller.managers.UserManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import teldetra.start.Host;
import teldetra.test.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, registration, forgot password, terms, silent login and logout, run from the screens. */
public class SignInTest extends AppTest {

    private Activity clickAndFollow(int viewId) {
        // The click must lead somewhere: the assertion on advance fails the test otherwise. The
        // result is whichever activity is then in front.
        host.front().findViewById(viewId).performClick();
        assertTrue(host.advance(3000, 30000));
        return host.front();
    }

    private static AlertDialog dialog() {
        // The cast fails with an exception if the dialog shown is not an AlertDialog.
        return (AlertDialog) Host.shownDialog();
    }

    private static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private String string(int id) {
        return host.application().getString(id);
    }

    /** Signs in from login options through the login screen, and follows to where login options routes. */
    private void signInFromScreens(String email, String password) {
        assertTrue(clickAndFollow(R.id.buttonLoginOptionsFormSignin) instanceof LoginActivity);
        type(R.id.editTextLoginFormEmail, email);
        type(R.id.editTextLoginFormPassword, password);
        host.front().findViewById(R.id.buttonLoginFormSignin).performClick();
        // The result is not asserted here, because callers land on different screens: Home, or
        // login options with a terms dialog.
        host.advance(3000, 30000);
    }

    @Test
    public void signInFromLoginOptionsSavesUserRegistersPushAndLandsOnHome() {
        startUp();
        open(LoginOptionsActivity.class, null);
        // The login screen closes; login options comes back and routes the user to Home.
        signInFromScreens("anna@example.com", "anna1234");
        assertTrue(host.front() instanceof HomeActivity);
        assertEquals("Anna Berg", user().getName());
        assertNotNull(user().getAuthToken());
        // A non-empty stored registration id shows that push registration ran during sign-in.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.application())
                .getString("pushNotificationRegistartionID", "").length() > 0);
    }

    @Test
    public void loginChecksSendNothingAndWrongPasswordShowsServerMessage() {
        startUp();
        open(LoginActivity.class, null);
        clickAndWait(R.id.buttonLoginFormSignin);
        // Empty fields show both inline errors, and no dialog means nothing was sent.
        assertEquals(string(R.string.error_empty_email), text(R.id.textViewLoginFormErrorEmail));
        assertEquals(string(R.string.error_empty_password), text(R.id.textViewLoginFormErrorPassword));
        assertNull(Host.shownDialog());

        type(R.id.editTextLoginFormEmail, "anna@");
        type(R.id.editTextLoginFormPassword, "anna1234");
        clickAndWait(R.id.buttonLoginFormSignin);
        assertEquals(string(R.string.error_invalid_email), text(R.id.textViewLoginFormErrorEmail));
        assertNull(Host.shownDialog());
        assertNull(user());

        type(R.id.editTextLoginFormEmail, "anna@example.com");
        type(R.id.editTextLoginFormPassword, "wrong");
        clickAndWait(R.id.buttonLoginFormSignin);
        // The dialog shows the message the server sent, and the login screen stays open for
        // another try.
        assertEquals("The e-mail address or the password is wrong.", dialogMessage());
        assertNull(user());
        assertFalse(host.front().isFinishing());
    }

    @Test
    public void facebookLoginFailsWithTheScreensMessage() {
        host.launchLauncher();
        assertTrue(host.advance(8000, 30000) && host.front() instanceof LoginOptionsActivity);
        // No Facebook here: the stand-in's login fails.
        clickAndWait(R.id.buttonLoginOptionsFormFacebookSignin);

        assertEquals(string(R.string.login_options_facebook_login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(user());
        // A false result from advance shows that no new screen opened after the failure.
        assertFalse(host.advance(1000, 5000));
    }

    @Test
    public void termsRejectRemovesAccountAndLinkShowsTermsAndAcceptIsRecorded() {
        LoginOptionsActivity options = signInAndOpen("carl@example.com", "carl1234", LoginOptionsActivity.class);
        // Refusing the terms removes the account, and login options stays in front.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(user());
        assertFalse(host.advance(1000, 5000));
        assertFalse(options.isFinishing());

        // Signing in again asks again.
        signInFromScreens("carl@example.com", "carl1234");
        // The login screen closes back to the same login options instance, which asks about the
        // terms again.
        assertTrue(host.front() == options);
        TextView message = findSpanned(dialog().getWindow().getDecorView());
        Spanned terms = (Spanned) message.getText();
        // Clicking the first link span in the terms message must open the terms screen.
        terms.getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(message);
        assertTrue(host.advance(3000, 30000));
        assertTrue(text(R.id.textViewTermsAndConditionsContent).contains("for your own use only"));

        // Back on login options, whose one dialog still asks.
        host.front().findViewById(R.id.imageViewTermsAndConditionsBack).performClick();
        assertFalse(host.advance(1000, 10000));
        int asking = 0;
        // Every dialog ever shown is listed, so only those still showing are counted. Exactly one
        // means going back did not stack a second terms dialog.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            asking += shown.isShowing() ? 1 : 0;
        }
        assertEquals(1, asking);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.advance(3000, 30000));
        assertTrue(host.front() instanceof HomeActivity);

        // Signing in again reads the flag from the server, so acceptance must have been recorded
        // there.
        signIn("carl@example.com", "carl1234");
        assertFalse(user().isNeedToAcceptTermsConditions());
    }

    private static TextView findSpanned(android.view.View view) {
        // Searches depth first in child order and returns the first TextView holding styled text.
        // It returns null if no view in the tree matches.
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findSpanned(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void registerFromLoginWithNameBirthDateAndPhone() {
        startUp();
        open(LoginActivity.class, null);
        type(R.id.editTextLoginFormEmail, "new@example.com");
        type(R.id.editTextLoginFormPassword, "new12345");
        assertTrue(clickAndFollow(R.id.buttonLoginFormRegister) instanceof RegistrationActivity);
        // The email typed on the login screen carries over to the registration form.
        assertEquals("new@example.com", text(R.id.editTextRegistrationEmail));
        type(R.id.editTextRegistrationName, "Nora New");
        type(R.id.editTextRegistrationMobile, "4790000000");
        clickAndWait(R.id.editTextRegistrationBirthDate);
        ((DatePickerDialog) Host.shownDialog()).updateDate(1992, 4, 17);
        answer(DialogInterface.BUTTON_POSITIVE);

        // A new account must accept the terms: login options asks.
        assertTrue(clickAndFollow(R.id.buttonRegistrationRegister) instanceof LoginOptionsActivity);
        assertEquals(string(R.string.terms_and_conditions_title), shadowOf(dialog()).getTitle().toString());
        assertEquals("Nora New", user().getName());
        assertEquals("4790000000", user().getMobileNumber());
        assertEquals("1992-05-17", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(user().getBirthDate()));
    }

    @Test
    public void registeringAUsedEmailShowsUsedEmailMessage() {
        startUp();
        // The email and password go straight to the registration screen as extras. The email
        // belongs to an existing account.
        Intent extras = new Intent().putExtra("email", "bob@example.com").putExtra("password", "other123");
        open(RegistrationActivity.class, extras);
        clickAndWait(R.id.buttonRegistrationRegister);
        assertEquals(string(R.string.error_used_email_address), dialogMessage());
        assertNull(user());
    }

    @Test
    public void forgotPasswordFromLoginSendsRequestAndCloses() {
        startUp();
        open(LoginActivity.class, null);
        type(R.id.editTextLoginFormEmail, "bob@example.com");
        assertTrue(clickAndFollow(R.id.textViewLoginFormForgotPassword) instanceof ForgotPasswordActivity);
        assertEquals("bob@example.com", text(R.id.editTextForgotPasswordFormEmail));
        Activity forgot = host.front();
        clickAndWait(R.id.button_retrieve_password);
        assertEquals(string(R.string.forgot_password_request_done), ShadowToast.getTextOfLatestToast());
        // A successful request shows a toast and closes the screen.
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void forgotPasswordChecksAndUnknownEmail() {
        startUp();
        open(ForgotPasswordActivity.class, null);
        clickAndWait(R.id.button_retrieve_password);
        assertEquals(string(R.string.error_empty_email), text(R.id.textviewInvalidationMessageForgotPassword));
        type(R.id.editTextForgotPasswordFormEmail, "bob@");
        clickAndWait(R.id.button_retrieve_password);
        assertEquals(string(R.string.error_invalid_email), text(R.id.textviewInvalidationMessageForgotPassword));
        assertNull(Host.shownDialog());

        type(R.id.editTextForgotPasswordFormEmail, "nobody@example.com");
        clickAndWait(R.id.button_retrieve_password);
        // An unknown address brings the server's message in a dialog and keeps the screen open.
        assertEquals("No account uses this e-mail address.", dialogMessage());
        assertFalse(host.front().isFinishing());
    }

    @Test
    public void storedUserSignsInSilentlyFromSplashToHome() {
        signIn("anna@example.com", "anna1234");
        // With a user already stored, the launcher path signs in without any screen and goes
        // straight to Home.
        host.launchLauncher();
        assertTrue(host.advance(8000, 30000));
        assertTrue(host.front() instanceof HomeActivity);
        host.idle(30000);
        // The static flag is checked only after idling, once the silent sign-in answer has
        // arrived.
        assertTrue(UserManager.isSilentLoginSucceeded);
    }

    @Test
    public void storedUserWhosePasswordIsRefusedIsSignedOutToLoginOptions() {
        signIn("bob@example.com", "bob12345");
        // Changing the stored password makes the server refuse the silent sign-in.
        user().setPassword("changed1");
        host.launchLauncher();
        assertTrue(host.advance(8000, 30000));
        // A second advance follows the move from the splash screen to login options after the
        // refusal.
        host.advance(3000, 30000);
        assertTrue(host.front() instanceof LoginOptionsActivity);
        assertNull(user());
    }

    @Test
    public void logoutFromSideMenuAsksThenClearsAccountAndOpensLoginOptions() {
        signInAndOpen("anna@example.com", "anna1234", HomeActivity.class);
        clickAndWait(R.id.imageViewHomeFormMenu);
        clickAndWait(R.id.menuItemLogout);
        assertEquals(string(R.string.confirm_logout_alert_msg), dialogMessage());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling keeps the user and opens nothing.
        assertFalse(host.advance(1000, 10000));
        assertNotNull(user());

        clickAndWait(R.id.imageViewHomeFormMenu);
        clickAndWait(R.id.menuItemLogout);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.advance(3000, 30000));
        assertTrue(host.front() instanceof LoginOptionsActivity);
        assertNull(user());
        // Logging out must also delete the saved profile file.
        assertFalse(new File(Engine.DataFolder.USER_DATA, "user_profile.dat").exists());
    }

    @Test
    public void userWhoMustSubscribeIsRoutedToBundlesAndLogsOutFromThere() {
        signInAndOpen("dana@example.com", "dana1234", LoginOptionsActivity.class);
        assertTrue(host.advance(3000, 30000));
        // Login options sends this user, who must subscribe, to the bundles screen instead of
        // Home.
        assertTrue(host.front() instanceof PremiumBundlesActivity);

        // The bundles screen has its own logout, which asks and then clears the user just as the
        // menu's logout does.
        clickAndWait(R.id.imageViewPremiumLogout);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.advance(3000, 30000));
        assertTrue(host.front() instanceof LoginOptionsActivity);
        assertNull(user());
    }
}
