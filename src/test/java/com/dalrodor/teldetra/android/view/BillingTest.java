/*
 * Drives the bundle screen and its follow-up flows against a test server whose paid flag decides
 * what each purchase, assignment or download is allowed to do. Helpers find a bundle row by its
 * visible name, tap its price and confirm the dialog, then read back only the dialog part of the
 * screen description. Tests switch the account between unpaid and paid with server.markPaid, and
 * make in-app purchases succeed with IabHelper.makeNextPurchasePaidForTest. Started intents are
 * read with nextStarted, and later screens are reached by advancing the host until a new activity
 * is in front. The flows covered are the bundle list, free and paid assignment, direct billing by
 * number and PIN or by web page, SMS renewal, the forced-subscribe lock, downloads and header
 * enrichment.
 */
package com.dalrodor.teldetra.android.view;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.dalrodor.teldetra.android.controller.backend.premium.TunisiaBundlePurchaseOperation;
import com.dalrodor.teldetra.android.controller.managers.InAppPaymentManager;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.controller.player.PlayerManager;
import com.dalrodor.teldetra.android.model.premium.PremiumBundle;
import com.dalrodor.teldetra.android.model.robbocon.Content;
import com.talravia.teldetra.android.R;

import java.util.Date;
import java.util.List;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestObserver;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import teldetra.start.Host;
import teldetra.test.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Premium bundles, their purchase and billing (issue 9); a tall screen shows every bundle row. */
@Config(qualifiers = "h1600dp")
public class BillingTest extends AppTest {

    /**
     * Scans only the ListView's laid-out children, so an off-screen row is not found. A missing
     * name throws an AssertionError that fails the test with that name.
     */
    private View row(Activity screen, String name) {
        ListView list = (ListView) screen.findViewById(R.id.listViewPremiumBundles);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView rowName = (TextView) list.getChildAt(i).findViewById(R.id.textViewBundleName);
            // Children without a bundle-name view are skipped rather than failing the lookup.
            if (rowName != null && rowName.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the bundle's price and confirms. */
    private void buy(Activity screen, String name) {
        row(screen, name).findViewById(R.id.textViewBundlePrice).performClick();
        confirm();
    }

    private void confirm() {
        // Presses the positive button of the dialog currently shown; a dialog must be open.
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** The texts of the dialog shown over the screen, or "" with none. */
    private static String dialog(Activity screen) {
        String all = Host.describe(screen);
        // Keeps everything from the first "\n  dialog:" marker onward, so text on the screen
        // underneath cannot satisfy a dialog check. Without the marker the result is "", which
        // contains no message.
        return all.contains("\n  dialog:") ? all.substring(all.indexOf("\n  dialog:")) : "";
    }

    @Test
    public void listsBundlesByValidityWithPriceLabelsAndAgreement() {
        PremiumBundlesActivity screen = signInAndOpen("bob@example.com", "bob12345", PremiumBundlesActivity.class);

        // (?s) lets .* cross lines. The pattern fixes the list order: Free Week with its Free
        // label, then the priced bundles with their price labels, and the agreement text last.
        assertTrue(Host.describe(screen).matches("(?s).*Free Week\n  \\| [^\n]*\n  \\| Free\n.*TPay Mobile Week.*Buy 2.5 TND"
                + ".*SMS Week.*Buy 1.5 EGP.*Monthly on your phone bill.*Subscribe.*TPay Monthly.*Buy 9.9 TND"
                + ".*Premium Month.*Buy 4.99 USD.*By subscribing you accept the terms.*"));
        // Opening the screen must already have set up the in-app billing helper.
        assertNotNull(InAppPaymentManager.getInstance(screen).getIabHelper());
    }

    @Test
    public void freeBundleIsAssignedUnpaidAndStreamsWhilePaidBundlesNeedPayment() {
        PremiumBundlesActivity screen = signInAndOpen("bob@example.com", "bob12345", PremiumBundlesActivity.class);
        String failed = screen.getString(R.string.bundle_assign_free_bundle_failed);

        // Without a purchase marked paid, the first Premium Month buy leaves no dialog.
        buy(screen, "Premium Month");
        assertNull(Host.shownDialog());
        IabHelper.makeNextPurchasePaidForTest("premium_month");
        // The store purchase is paid but the server still treats the account as unpaid, so
        // assignment fails and the failure dialog appears.
        buy(screen, "Premium Month");
        assertTrue(dialog(screen).contains(failed));
        Host.shownDialog().dismiss();

        buy(screen, "Free Week");
        // The success text is prefixed by the bundle name and a space.
        assertTrue(dialog(screen).contains("Free Week " + screen.getString(R.string.bundle_assign_free_bundle_success)));
        Host.shownDialog().dismiss();
        assertEquals("Free Week", user().getPremiumPackage().getBundle().getName());
        // Called before Home opens so the following tap can stream.
        letStreamsPlay(200000, 0);
        HomeActivity home = open(HomeActivity.class, null);
        // Home opens with a dialog over it, which must be dismissed before the list can be tapped.
        Host.shownDialog().dismiss();
        ((ViewGroup) home.findViewById(R.id.linearLayoutCategoryFragmentItems)).getChildAt(0).performClick();
        host.idle(30000);
        // The free bundle alone lets an account the server marks unpaid stream.
        assertTrue(PlayerManager.getInstance().isPlaying());
        // Stops here so no delayed play log from this song outlives the test.
        PlayerManager.getInstance().stop();

        server.markPaid("bob@example.com");
        IabHelper.makeNextPurchasePaidForTest("premium_month");
        buy(screen, "Premium Month");
        assertTrue(dialog(screen).contains("Premium Month " + screen.getString(R.string.bundle_assign_success)));
    }

    @Test
    public void directBillingBundlesOpenSilverAndSmsBundleSendsSms() {
        PremiumBundlesActivity screen = signInAndOpen("bob@example.com", "bob12345", PremiumBundlesActivity.class);

        // Both direct-billing bundles open the silver screen and pass the whole bundle as a
        // serializable extra.
        for (String name : new String[] { "Monthly on your phone bill", "TPay Mobile Week" }) {
            buy(screen, name);
            Intent silver = nextStarted();
            assertEquals(DirectBillingSilverActivity.class.getName(), silver.getComponent().getClassName());
            assertEquals(name, ((PremiumBundle) silver.getSerializableExtra(PremiumBundlesActivity.BUNDLE_KEY_BUNDLE)).getName());
        }
        // The SMS bundle opens no screen. It starts an ACTION_SENDTO intent with a fixed number
        // and body.
        buy(screen, "SMS Week");
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:1555", sms.getDataString());
        assertEquals("MUSIC", sms.getStringExtra("sms_body"));
    }

    @Test
    public void windSmsRenewalOnAndOffThenDeactivate() {
        startUp();
        server.markPaid("bob@example.com");
        signIn("bob@example.com", "bob12345");
        // The flag is set after sign-in and before the screen opens, so the rows are built with
        // the enable, disable and deactivate buttons.
        UiEngine.getSystemConfiguration().service.setWind(true);
        PremiumBundlesActivity screen = open(PremiumBundlesActivity.class, null);
        String bundle = "Monthly on your phone bill";

        // Each action is confirmed and then checked for its own success text. The row is looked up
        // again before every step.
        row(screen, bundle).findViewById(R.id.buttonEnableBundle).performClick();
        confirm();
        assertTrue(dialog(screen).contains(screen.getString(R.string.enable_bundle_sms_success)));
        Host.shownDialog().dismiss();
        row(screen, bundle).findViewById(R.id.buttonDisableBundle).performClick();
        confirm();
        assertTrue(dialog(screen).contains(screen.getString(R.string.disable_bundle_sms_success)));
        Host.shownDialog().dismiss();
        row(screen, bundle).findViewById(R.id.buttonDeactivateBundle).performClick();
        confirm();
        assertTrue(dialog(screen).contains(screen.getString(R.string.deactivate_success)));
        // After deactivation the row hides its whole button container.
        assertEquals(View.GONE, row(screen, bundle).findViewById(R.id.layoutButtonsContainer).getVisibility());
    }

    @Test
    public void shouldSubscribeModeLocksTheUserIn() {
        startUp();
        signIn("dana@example.com", "dana1234");
        // handleShouldSubscribe returns true and brings the bundle screen to the front on its own.
        assertTrue(UserManager.getInstance().handleShouldSubscribe(host.application()));
        assertTrue(host.advance(2000, 30000));
        PremiumBundlesActivity screen = (PremiumBundlesActivity) host.front();

        // In this mode the free bundle is hidden, a subscribe message is shown, the back icon is
        // gone and the drawer is locked closed.
        assertFalse(Host.describe(screen).contains("Free Week"));
        assertTrue(Host.describe(screen).contains("Subscribe to keep listening."));
        assertEquals(View.GONE, screen.findViewById(R.id.imageViewPremiumBack).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) screen.findViewById(R.id.drawerLayoutHomeForm)).getDrawerLockMode(Gravity.START));
        // Back does not leave to an earlier screen. It moves the task to the back and kills the
        // process.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(screen).isTaskMovedToBack() && ShadowProcess.wasKilled(Process.myPid()));
        // Logout, once confirmed, is the only way out, and it lands on the login options screen.
        screen.findViewById(R.id.imageViewPremiumLogout).performClick();
        confirm();
        assertTrue(host.advance(2000, 30000));
        assertTrue(host.front() instanceof LoginOptionsActivity);
    }

    @Test
    public void downloadsAreCheckedQueuedListedAndRenewOpensBundles() {
        HomeActivity home = signInAndOpen("anna@example.com", "anna1234", HomeActivity.class);
        List<Content> songs = UserManager.getInstance().getAllPlaylists().get(0).getContentList().getContentList();
        Content song = songs.get(0);
        String expired = home.getString(R.string.bundle_package_expired_alertmsg);

        // For an unpaid account the download's confirmation leads to the expired-bundle dialog.
        UserManager.getInstance().downloadContent(song, home);
        confirm();
        assertTrue(dialog(home).contains(expired));
        Host.shownDialog().dismiss();

        server.markPaid("anna@example.com");
        UserManager.getInstance().downloadContent(song, home);
        confirm();
        assertEquals(home.getString(R.string.downloads_added_to_queue), ShadowToast.getTextOfLatestToast());
        // A repeat request for a queued song only toasts, with no dialog to confirm.
        UserManager.getInstance().downloadContent(song, home);
        assertEquals(home.getString(R.string.downloads_already_in_downloading_queue), ShadowToast.getTextOfLatestToast());
        // A second download queued meanwhile: the first one's completion is still told once.
        UserManager.getInstance().downloadContent(UserManager.getInstance().getPlaylist("p2").getContentList().getContentList().get(0), home);
        confirm();
        // The queue item keyed by the song's code holds the DownloadManager id, which is needed to
        // mark the request complete and to name it in the broadcast.
        long id = UserManager.getInstance().getDownloadQueueItemFromContentCode(song.getCode()).getDownloadId();
        DownloadManager downloads = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The toast count is taken before the broadcast, so exactly one new toast proves the
        // completion is reported once.
        int toasts = ShadowToast.shownToastCount();
        home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        host.idle(5000);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(home.getString(R.string.downloads_downloaded_successfully), ShadowToast.getTextOfLatestToast());
        UserManager.getInstance().downloadContent(song, home);
        assertEquals(home.getString(R.string.downloads_already_downloaded), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.describe(open(DownloadsActivity.class, null)).contains(song.getName()));

        // An end date of epoch zero expires the package locally, without asking the server.
        UserManager.getInstance().getUserAccount().getPremiumPackage().setEndDate(new Date(0));
        UserManager.getInstance().downloadContent(songs.get(1), home);
        // The expired dialog appears straight away here, before any confirm. Confirming it opens
        // the bundle screen with its close animation flag set.
        assertTrue(dialog(home).contains(expired));
        confirm();
        assertTrue(host.advance(2000, 30000));
        assertTrue(((PremiumBundlesActivity) host.front()).isApplyAnimAfterClose);
    }

    @Test
    public void silverChecksNumberAndPinAndAssignsOnlyWhenPaid() {
        PremiumBundlesActivity screen = signInAndOpen("bob@example.com", "bob12345", PremiumBundlesActivity.class);
        buy(screen, "Monthly on your phone bill");
        assertTrue(host.advance(2000, 30000));
        Activity silver = host.front();
        EditText number = (EditText) silver.findViewById(R.id.editTextMobileNumber);
        Button send = (Button) silver.findViewById(R.id.buttonEnterNumber);
        EditText pin = (EditText) silver.findViewById(R.id.editTextPinDialog);
        Button confirmPin = (Button) silver.findViewById(R.id.buttonConfirmNumberPin);
        Spinner countries = (Spinner) silver.findViewById(R.id.spinnerCountryCode);
        // Choosing the +1 country code makes the entered number "(202) 555-0100" become
        // "12025550100", the key under which the server records the PIN it sent.
        for (int i = 0; i < countries.getCount(); i++) {
            if ("US(+1)".equals(countries.getItemAtPosition(i))) {
                countries.setSelection(i);
            }
        }

        // Both buttons start disabled, and clearing the number disables send again. Letters are
        // rejected with an error on the field.
        assertFalse(send.isEnabled() || confirmPin.isEnabled());
        number.setText("abc");
        send.performClick();
        assertEquals(silver.getString(R.string.silver_invalid_mobile), number.getError().toString());
        number.setText("");
        assertFalse(send.isEnabled());
        number.setText("(202) 555-0100");
        send.performClick();
        host.idle(30000);
        assertEquals(silver.getString(R.string.pin_code_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, silver.findViewById(R.id.layoutConfirmMobile).getVisibility());
        // Confirming with an empty PIN sets the invalid-PIN error and sends nothing.
        confirmPin.performClick();
        assertEquals(silver.getString(R.string.silver_invalid_pin), pin.getError().toString());
        pin.setText(server.sentPin("12025550100"));
        confirmPin.performClick();
        host.idle(30000);
        // A correct PIN on an unpaid account ends in the not-paid dialog, and no bundle is
        // assigned.
        assertTrue(dialog(silver).contains("it was not paid"));
        Host.shownDialog().dismiss();

        // Changing the number shows the entry layout again. The resent PIN is read afresh after
        // the account is marked paid, and then assignment succeeds and returns to Home.
        silver.findViewById(R.id.changeMobileNumber).performClick();
        assertEquals(View.VISIBLE, silver.findViewById(R.id.layoutEnterNumber).getVisibility());
        send.performClick();
        host.idle(30000);
        server.markPaid("bob@example.com");
        pin.setText(server.sentPin("12025550100"));
        confirmPin.performClick();
        assertTrue(host.advance(2000, 30000));
        assertTrue(host.front() instanceof HomeActivity);
        assertEquals("Monthly on your phone bill", UserManager.getInstance().getUserAccount().getPremiumPackage().getBundle().getName());
    }

    @Test
    public void goldenPageFailsToSilverWhichAssignsAVerifiedNumberOrSucceedsToHome() {
        startUp();
        server.markPaid("bob@example.com");
        signIn("bob@example.com", "bob12345");
        UiEngine.getSystemConfiguration().service.setWind(true);
        // The detected encrypted number must be set before the buy, because the golden page's load
        // carries it as the msisdn parameter.
        UserManager.getInstance().setDetectedMSISDNEncrypted("enc-21620123456");
        buy(open(PremiumBundlesActivity.class, null), "TPay Monthly");
        assertTrue(host.advance(2000, 30000));
        Activity golden = host.front();
        WebView page = (WebView) golden.findViewById(R.id.webViewWebView);

        assertEquals("http://portal.example/windMobile.php?msisdn=enc-21620123456&transid=tr-3", shadowOf(page).getLastLoadedUrl());
        // A redirect to the fail address sends the user on to the silver screen.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost/fail");
        assertTrue(host.advance(2000, 30000));
        Activity silver = host.front();
        ((EditText) silver.findViewById(R.id.editTextMobileNumber)).setText("+216 20 123 456");
        silver.findViewById(R.id.buttonEnterNumber).performClick();
        assertTrue(host.advance(2000, 30000));
        assertTrue(host.front() instanceof HomeActivity);
        assertEquals("TPay Monthly", UserManager.getInstance().getUserAccount().getPremiumPackage().getBundle().getName());

        // Relaunching from the same intent gives a fresh page. Its back control finishes the
        // activity.
        golden = host.launch(golden.getIntent());
        golden.findViewById(R.id.linearLayoutWebViewBack).performClick();
        assertTrue(golden.isFinishing());
        golden = host.launch(golden.getIntent());
        page = (WebView) golden.findViewById(R.id.webViewWebView);
        ((DirectBillingGoldenActivity.WebAppInterface) shadowOf(page).getJavascriptInterface("Android")).onGoldenSuccess();
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 10);
        assertTrue(host.advance(2000, 30000));
        assertTrue(host.front() instanceof HomeActivity);
        // The silent login that success scheduled (15 s on, on a thread of its own) then finds no user
        // and sends nothing to the server of a later test.
        UserManager.getInstance().removeUserAccount();
    }

    @Test
    public void headerEnrichmentAsksForMobileDataThenFindsNoNumber() {
        startUp();
        signIn("bob@example.com", "bob12345");
        ConnectivityManager connectivity = (ConnectivityManager) host.application().getSystemService(Context.CONNECTIVITY_SERVICE);
        // first a device without mobile data, such as a Wi-Fi-only tablet
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        HeaderEnrichmentActivity screen = open(HeaderEnrichmentActivity.class, null);
        TextView status = (TextView) screen.findViewById(R.id.textViewHeaderEnrichStatus);
        assertEquals(screen.getString(R.string.connect_three_g), status.getText().toString());

        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        // A disconnected mobile network gets the same prompt on retry. Only a connected one
        // reaches the lookup, which then reports that no number was found.
        screen.findViewById(R.id.buttonEnrichTryAgain).performClick();
        host.idle(30000);
        assertEquals(screen.getString(R.string.connect_three_g), status.getText().toString());
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        screen.findViewById(R.id.buttonEnrichTryAgain).performClick();
        host.idle(30000);
        assertEquals("No mobile number was found for this connection.", status.getText().toString());

        // A one-element array lets the anonymous observer store the error, since it cannot assign
        // a local variable.
        final Throwable[] answer = new Throwable[1];
        TunisiaBundlePurchaseOperation purchase = new TunisiaBundlePurchaseOperation("21620123456", 101, false, screen);
        purchase.addRequestObserver(new RequestObserver() {
            public void handleRequestFinished(Object requestId, Throwable error, Object result) {
                answer[0] = error;
            }
            public void updateStatus(Integer progress, String status) {
            }
            public void requestCanceled(Integer requestId, Throwable error) {
            }
        });
        purchase.execute();
        host.idle(30000);
        // The purchase for this number and bundle 101 ends in an error with status 603, passed to
        // the observer.
        assertEquals(603, ((CTHttpError) answer[0]).getStatusCode());
    }
}
