/*
 * Runs a three-screen mobile-number check that buys a premium bundle through carrier billing. On
 * create it reads the PremiumBundle from the intent, sets up the views and shows the number-entry
 * screen, pre-filled with the SIM's line number when one is found. Submitting a number starts an
 * SMS verification request. Depending on its result, the bundle is assigned at once or the PIN
 * screen appears, and a verified PIN or assigned bundle opens the home screen and closes this one.
 * The telSent field carries the number between these steps, and every backend result comes back
 * through handleRequestFinished, told apart by request id.
 */
package com.dalrodor.teldetra.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.backend.premium.AssignDirectBundleOperation;
import com.dalrodor.teldetra.android.controller.backend.premium.SMSPinVerifyOperation;
import com.dalrodor.teldetra.android.controller.backend.premium.SMSRequestVerifyOperation;
import com.dalrodor.teldetra.android.controller.managers.CountriesCodesManager;
import com.dalrodor.teldetra.android.controller.managers.LangPropertyManager;
import com.dalrodor.teldetra.android.controller.managers.PremiumBundlesManager;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.premium.PremiumBundle;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.teldetra.config.AppsConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

/**
 * Serves as the single click listener for all five clickable views and as the observer of every
 * backend operation it starts.
 */
public class DirectBillingSilverActivity extends TeldetraBaseActivity implements View.OnClickListener, RequestObserver {

    /**
     * Each id is handed to the operation it belongs to and matched again in handleRequestFinished
     * to decide what happens next.
     */
    private static final Integer REQUEST_ID_REQ_SMS_PIN = 100;
    private static final Integer REQUEST_ID_PIN_VERIFY = 1001;
    private static final Integer REQUEST_ID_ASSIGN_BUNDLE = 1003;

    /**
     * Filled in initSpinner; the spinner's labels are built from this list in the same order, so a
     * spinner position indexes it directly.
     */
    List<CountriesCodesManager.Country> countryCodes;
    Button buttonEnterNumber;
    Button buttonConfirmNumber;
    Button buttonAutoDetectedTelConfirm;
    Button buttonConfirmOperationChange;
    TextView changeMobileNumber;
    /**
     * The three screens of the flow; each show method makes exactly one of them visible and hides
     * the other two.
     */
    View layoutConfirmMobile;
    View layoutEnterNumber;
    View layoutConfirmOperation;
    ScrollView scrollViewSilverBilling;
    WebView webViewSilverTopAutoDetected;
    WebView webViewSilverBottomAutoDetected;
    WebView webViewEnterNumberTopSilver;
    WebView webViewEnterNumberBottomSilver;
    WebView webViewEnterPinTopSilver;
    WebView webViewEnterPinBottomSilver;
    TextView textViewEnterNumberBottomSilver;
    TextView textViewTelToConfirm;
    TextView textViewPinChargeSilver;
    TextView textViewEnterPinTopSilver;
    EditText editTextPinDialog;
    EditText editTextMobileNumber;
    /**
     * Bundle being bought, taken from the "bundleKeyBundle" extra; the description texts are set
     * only when it is present, while every show method reads its price, currency and validity.
     */
    PremiumBundle bundle;
    Spinner spinnerCountryCode;
    AlertDialog alert;
    /**
     * Number sent with the latest SMS verification request; PIN verification, bundle assignment
     * and the PIN screen text all reuse it, and each new request overwrites it.
     */
    String telSent;


    public DirectBillingSilverActivity() {
        super(R.layout.silver_billing_activity);
    }

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        // With no extras at all, bundle keeps its default null.
        Bundle bundleIntent = getIntent().getExtras();
        if (bundleIntent != null) {
            bundle = (PremiumBundle) bundleIntent.getSerializable("bundleKeyBundle");
        }
        // bundle must be set first because initViewsWithLangProperties reads it, and the views
        // must exist before the number is shown.
        initViews();
        // The platform may return null or an empty string here; showEnterNumberLayout then leaves
        // the field as it is.
        String telNumber = autoDetectTelNumber();
        showEnterNumberLayout(telNumber);
    }


    /**
     * Finds every view, fills the spinner and texts, then attaches listeners; the two text
     * watchers keep each button enabled only while its field holds text.
     */
    private void initViews() {
        buttonEnterNumber = (Button) findViewById(R.id.buttonEnterNumber);
        buttonConfirmNumber = (Button) findViewById(R.id.buttonConfirmNumberPin);
        buttonAutoDetectedTelConfirm = (Button) findViewById(R.id.buttonAutoDetectedTelConfirm);
        buttonConfirmOperationChange = (Button) findViewById(R.id.buttonConfirmOperationChange);
        changeMobileNumber = (TextView) findViewById(R.id.changeMobileNumber);
        textViewTelToConfirm = (TextView) findViewById(R.id.textViewTelToConfirm);
        textViewEnterNumberBottomSilver = (TextView) findViewById(R.id.textViewEnterNumberBottomSilver);
        textViewPinChargeSilver = (TextView) findViewById(R.id.textViewPinChargeSilver);
        textViewEnterPinTopSilver = (TextView) findViewById(R.id.textViewEnterPinTopSilver);
        spinnerCountryCode = (Spinner) findViewById(R.id.spinnerCountryCode);
        scrollViewSilverBilling = (ScrollView) findViewById(R.id.scrollViewSilverBilling);
        webViewSilverTopAutoDetected = (WebView) findViewById(R.id.webViewSilverTopAutoDetected);
        webViewSilverBottomAutoDetected = (WebView) findViewById(R.id.webViewSilverBottomAutoDetected);
        webViewEnterNumberTopSilver = (WebView) findViewById(R.id.webViewEnterNumberTopSilver);
        webViewEnterNumberBottomSilver = (WebView) findViewById(R.id.webViewEnterNumberBottomSilver);
        webViewEnterPinTopSilver = (WebView) findViewById(R.id.webViewEnterPinTopSilver);
        webViewEnterPinBottomSilver = (WebView) findViewById(R.id.webViewEnterPinBottomSilver);
        layoutEnterNumber = findViewById(R.id.layoutEnterNumber);
        layoutConfirmMobile = findViewById(R.id.layoutConfirmMobile);
        layoutConfirmOperation = findViewById(R.id.layoutConfirmOperation);
        editTextMobileNumber = (EditText) findViewById(R.id.editTextMobileNumber);
        editTextPinDialog = (EditText) findViewById(R.id.editTextPinDialog);
        // Runs after all lookups because initSpinner also restyles the scroll view and the four
        // buttons.
        initSpinner();
        initViewsWithLangProperties();

        buttonEnterNumber.setOnClickListener(this);
        buttonConfirmNumber.setOnClickListener(this);
        buttonAutoDetectedTelConfirm.setOnClickListener(this);
        buttonConfirmOperationChange.setOnClickListener(this);
        changeMobileNumber.setOnClickListener(this);
        // The watcher reacts only to changes, so the setText in showEnterNumberLayout, which runs
        // after this, is what first enables the enter button when a number was detected.
        editTextMobileNumber.addTextChangedListener(new InputFieldsTextWatcher(editTextMobileNumber, buttonEnterNumber));
        editTextPinDialog.addTextChangedListener(new InputFieldsTextWatcher(editTextPinDialog, buttonConfirmNumber));

    }

    /**
     * Builds one label per country from its upper-cased code and phone code, for example code "fr"
     * with phone code "33" gives "FR(33)", and preselects the matching country. With no match,
     * position 0 stays selected; if several entries match, the last one wins.
     */
    void initSpinner() {
        countryCodes = CountriesCodesManager.getInstance().getCountriesList(this);
        int startIndex = 0;
        String[] arraySpinner = new String[countryCodes.size()];
        // The country of the network the device is registered on, compared below
        // case-insensitively.
        String myCountryCode = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
        // A configured fixed country overrides the network country and disables the spinner, so
        // the user cannot pick another one.
        if (!Utilities.isNullString(AppsConfig.COUNTRY_CODE_FIXED_FOR_REQ_PIN)) {
            myCountryCode = AppsConfig.COUNTRY_CODE_FIXED_FOR_REQ_PIN;
            spinnerCountryCode.setEnabled(false);
        }
        for (int i = 0; i < arraySpinner.length; i++) {
            String itrCC = countryCodes.get(i).code.toUpperCase();
            arraySpinner[i] = itrCC + "(" + countryCodes.get(i).phoneCode + ")";
            if (itrCC.toUpperCase().equals(myCountryCode.toUpperCase())) {
                startIndex = i;
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, arraySpinner);
        adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCountryCode.setAdapter(adapter);
        spinnerCountryCode.setSelection(startIndex);


        // When the configured service reports isWind(), this swaps the screen background and
        // restyles the four buttons. The last four calls replace the white backgrounds set just
        // above, so from the first group only the white text colour stays.
        if (UiEngine.getSystemConfiguration().service != null && UiEngine.getSystemConfiguration().service.isWind()) {
            scrollViewSilverBilling.setBackgroundResource(R.drawable.wind_bg);
            buttonConfirmOperationChange.setBackgroundResource(R.drawable.login_register_bg_white);
            buttonConfirmOperationChange.setTextColor(Color.WHITE);

            buttonEnterNumber.setBackgroundResource(R.drawable.login_register_bg_white);
            buttonEnterNumber.setTextColor(Color.WHITE);

            buttonConfirmNumber.setBackgroundResource(R.drawable.login_register_bg_white);
            buttonConfirmNumber.setTextColor(Color.WHITE);

            buttonAutoDetectedTelConfirm.setBackgroundResource(R.drawable.login_register_bg_white);
            buttonAutoDetectedTelConfirm.setTextColor(Color.WHITE);
            buttonConfirmNumber.setBackgroundResource(R.drawable.confirm_pin_code_wind_wind);
            buttonAutoDetectedTelConfirm.setBackgroundResource(R.drawable.confirm_pin_code_wind_wind);
            buttonConfirmOperationChange.setBackgroundResource(R.drawable.confirm_pin_code_wind_wind);
            buttonEnterNumber.setBackgroundResource(R.drawable.confirm_pin_code_wind_wind);

        }

    }


    /**
     * Picks the top and bottom description texts from the bundle's language properties. For users
     * who should subscribe, separate top texts for the number screens and the PIN screen are
     * looked up, and each one falls back to the generic top text when missing. Present texts go
     * into web views; missing ones leave the plain text views in their place.
     */
    private void initViewsWithLangProperties() {
        if (bundle != null) {

            String topPart = LangPropertyManager.getLangPropertyValue("BUNDLE_MOB_VERIF_TOP_DESC", bundle.langProperties);
            String topPartTel = null;
            String topPartPin = null;
            if (UserManager.getInstance().getUserAccount().isShouldSubscribe()) {
                topPartTel = LangPropertyManager.getLangPropertyValue("BUNDLE_MOB_VERIF_TOP_SHOULD_SUB_TEL_DESC", bundle.langProperties);
            }
            if (UserManager.getInstance().getUserAccount().isShouldSubscribe()) {
                topPartPin = LangPropertyManager.getLangPropertyValue("BUNDLE_MOB_VERIF_TOP_SHOULD_SUB_PIN_DESC", bundle.langProperties);
            }
            if (Utilities.isNullString(topPartTel)) {
                topPartTel = topPart;
            }
            if (Utilities.isNullString(topPartPin)) {
                topPartPin = topPart;
            }
            String bottomPart = LangPropertyManager.getLangPropertyValue("BUNDLE_MOB_VERIF_BOTTOM_DESC", bundle.langProperties);
            Logger.instance().v("TopPart", topPart, false);
            // The check is on the generic text, not the subscribe variants: without it no top web
            // view is shown even if a variant exists. When it is present, the fallbacks above
            // guarantee both variants are non-null.
            if (!Utilities.isNullString(topPart)) {
                handleWebviewSettings(webViewEnterNumberTopSilver);
                handleWebviewSettings(webViewSilverTopAutoDetected);
                handleWebviewSettings(webViewEnterPinTopSilver);

                // HTML ignores raw newlines, so they become line breaks, and a "</ b>" closing tag
                // with a space is rewritten to "</b>".
                topPartTel = topPartTel.replaceAll("\n", "<br />").replaceAll("</ b>", "</b>");
                topPartPin = topPartPin.replaceAll("\n", "<br />").replaceAll("</ b>", "</b>");

                webViewSilverTopAutoDetected.setVisibility(View.VISIBLE);
                textViewTelToConfirm.setVisibility(View.VISIBLE);
                loadHtmlData(webViewSilverTopAutoDetected, topPartTel);
                loadHtmlData(webViewEnterNumberTopSilver, topPartTel);
                loadHtmlData(webViewEnterPinTopSilver, topPartPin);
                webViewEnterNumberTopSilver.setVisibility(View.VISIBLE);
                webViewEnterPinTopSilver.setVisibility(View.VISIBLE);
            } else {
                webViewSilverTopAutoDetected.setVisibility(View.GONE);
                webViewEnterNumberTopSilver.setVisibility(View.GONE);
                webViewEnterPinTopSilver.setVisibility(View.GONE);
                textViewTelToConfirm.setVisibility(View.VISIBLE);
                textViewEnterPinTopSilver.setVisibility(View.VISIBLE);
            }
            // When a bottom text exists it replaces the plain charge messages on the number and
            // PIN screens.
            if (!Utilities.isNullString(bottomPart)) {
                handleWebviewSettings(webViewEnterNumberBottomSilver);
                handleWebviewSettings(webViewSilverBottomAutoDetected);
                handleWebviewSettings(webViewEnterPinBottomSilver);
                bottomPart = bottomPart.replaceAll("\n", "<br />");
                loadHtmlData(webViewSilverBottomAutoDetected, bottomPart);
                loadHtmlData(webViewEnterNumberBottomSilver, bottomPart);
                loadHtmlData(webViewEnterPinBottomSilver, bottomPart);
                webViewSilverBottomAutoDetected.setVisibility(View.VISIBLE);
                webViewEnterNumberBottomSilver.setVisibility(View.VISIBLE);
                webViewEnterPinBottomSilver.setVisibility(View.VISIBLE);
                textViewEnterNumberBottomSilver.setVisibility(View.GONE);
                textViewPinChargeSilver.setVisibility(View.GONE);
            } else {
                webViewSilverBottomAutoDetected.setVisibility(View.GONE);
                webViewEnterNumberBottomSilver.setVisibility(View.GONE);
                webViewEnterPinBottomSilver.setVisibility(View.GONE);
                textViewEnterNumberBottomSilver.setVisibility(View.VISIBLE);
                textViewPinChargeSilver.setVisibility(View.VISIBLE);
            }
        }
    }

    // Wraps an HTML fragment in html/body tags unless it is already a full document.
    private void loadHtmlData(WebView webView, String html) {
        // Example: "Hi<br />there" becomes "<html>", the viewport meta, "<body>Hi<br
        // />there</body></html>". The asset base URL makes relative references resolve inside the
        // app's assets, and the viewport fixes the width at 320 and turns off zoom.
        webView.loadDataWithBaseURL("file:///android_asset/", html.contains("<html>") ? html : "<html>" +
                "<meta name=\"viewport\" content=\"width=320, user-scalable=no, target-densitydpi=device-dpi\"/>" + (html.contains("<body>") ? "" : "<body>") + html + (html.contains("</body>") ? "" : "</body>")
                + "</html>", "text/html", "utf-8", null);
    }

    /**
     * Gives each description web view a transparent background so the screen background shows
     * through, software rendering on API 11 and later, JavaScript, UTF-8 text, and the client
     * below that routes web links.
     */
    private void handleWebviewSettings(WebView webView) {
        webView.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setWebViewClient(new MyWebViewClient(this));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
    }

    private class MyWebViewClient extends WebViewClient {

        private Context context;

        public MyWebViewClient(Context context) {
            this.context = context;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean reloaded = true;
            Logger.instance().v("Webview-Reload", "Reload url: " + url, false);
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // replaceAll takes a regular expression, but neither pattern holds special characters,
            // so both match literally.
            url = url.replaceAll("file:///", "").trim().replaceAll("\"", "").trim();
            Logger.instance().v("Webview-Reload", "Reload url: " + url, false);
            if (url.startsWith("http")) {
                reloaded = true;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            } else {
                reloaded = super.shouldOverrideUrlLoading(view, url);
            }

            return reloaded;
        }
    }

    /**
     * A null argument, as from the two change-number actions, keeps whatever the field already
     * holds. The charge text is filled from the bundle's formatted price, its currency and its
     * validity.
     */
    private void showEnterNumberLayout(String telNumberDetected) {
        if (!Utilities.isNullString(telNumberDetected)) {
            editTextMobileNumber.setText(telNumberDetected);
        }
        textViewEnterNumberBottomSilver.setText(String.format(getString(R.string.silver_pin_chargeMsg), PremiumBundlesManager.BUNDLE_PRICE_FORMATTER.format(bundle.getBundlePrice()), PremiumBundlesManager.getCurrency(bundle.getCurrency(), getBaseContext()), bundle.getBundleValidity()));

        layoutEnterNumber.setVisibility(View.VISIBLE);
        layoutConfirmMobile.setVisibility(View.GONE);
        layoutConfirmOperation.setVisibility(View.GONE);
    }

    /**
     * The PIN screen's message names telSent, so it must run only after a verification request has
     * set it.
     */
    private void showEnterPinLayout() {
        textViewPinChargeSilver.setText(String.format(getString(R.string.silver_msisdn_msg), telSent, PremiumBundlesManager.BUNDLE_PRICE_FORMATTER.format(bundle.getBundlePrice()), PremiumBundlesManager.getCurrency(bundle.getCurrency(), getBaseContext()), bundle.getBundleValidity()));

        layoutEnterNumber.setVisibility(View.GONE);
        layoutConfirmMobile.setVisibility(View.VISIBLE);
        layoutConfirmOperation.setVisibility(View.GONE);
    }

    /**
     * Fills the confirm screen's message with the given number. Its confirm button reads the line
     * number again instead of taking this value.
     */
    private void showConfirmAutoDetectTelLayout(String telNumber) {
        textViewTelToConfirm.setText(String.format(getString(R.string.silver_msisdn_msg), telNumber, PremiumBundlesManager.BUNDLE_PRICE_FORMATTER.format(bundle.getBundlePrice()), PremiumBundlesManager.getCurrency(bundle.getCurrency(), getBaseContext()), bundle.getBundleValidity()));

        layoutEnterNumber.setVisibility(View.GONE);
        layoutConfirmMobile.setVisibility(View.GONE);
        layoutConfirmOperation.setVisibility(View.VISIBLE);
    }

    private String autoDetectTelNumber() {
        String telNumber = null;
        TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tMgr != null) {
            telNumber = tMgr.getLine1Number();
        }
        return telNumber;
    }


    @Override
    public void onClick(View view) {

        // The confirm-detected action sends the line number as the platform returns it, without
        // the parsing and "+" stripping applied to a typed number.
        switch (view.getId()) {
            case R.id.buttonEnterNumber:
                onConfirmMobileNumberPressed();
                break;
            case R.id.changeMobileNumber:
                showEnterNumberLayout(null);
                break;
            case R.id.buttonConfirmNumberPin:
                verifyPinOperation();
                break;
            case R.id.buttonAutoDetectedTelConfirm:
                startSMSRequestVerifyOperation(autoDetectTelNumber());
                break;
            case R.id.buttonConfirmOperationChange:
                showEnterNumberLayout(null);
                break;

            default:
                break;
        }

    }

    private void onConfirmMobileNumberPressed() {
        String phoneCode = countryCodes.get(spinnerCountryCode.getSelectedItemPosition()).phoneCode;
        // The selected spinner position indexes countryCodes directly, because the adapter labels
        // were built from it in the same order.
        String countryIso = countryCodes.get(spinnerCountryCode.getSelectedItemPosition()).code;
        String number = editTextMobileNumber.getText().toString();

        // Example: "0612345678" with code "fr" parses as a French number and formats to
        // "+33612345678", which is sent as "33612345678".
        String formattedNumber = formatNumber(number, countryIso);
        if (!Utilities.isNullString(formattedNumber)) {
            // The backend expects the E.164 number without the leading "+"
            if (formattedNumber.startsWith("+")) {
                formattedNumber = formattedNumber.substring(1);
            }
            startSMSRequestVerifyOperation(formattedNumber);
            Logger.instance().v("Telephone", formattedNumber, false);
        } else {
            // Only empty input or a parse failure reaches here; the request is not sent and the
            // field shows the error.
            editTextMobileNumber.setError(getString(R.string.silver_invalid_mobile));
        }

    }

    /**
     * Returns the E.164 form, with "+", or null for empty input or a number that cannot be parsed;
     * the region is upper-cased because phone-number region codes are upper-case.
     */
    private String formatNumber(String number, String countryIso) {
        if (!Utilities.isNullString(number)) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                Phonenumber.PhoneNumber phoneNumberParsed = phoneUtil.parse(number, countryIso.toUpperCase());
                String formattedPhoneNumber = phoneUtil.format(phoneNumberParsed, PhoneNumberUtil.PhoneNumberFormat.E164);
                return formattedPhoneNumber;
            } catch (NumberParseException e) {
                System.err.println("NumberParseException was thrown: " + e.toString());
            }
        }
        return null;
    }

    private void startSMSRequestVerifyOperation(String tel) {
        // Stored before the request runs, so later steps use this number even though its result is
        // still pending.
        this.telSent = tel;
        SMSRequestVerifyOperation operation = new SMSRequestVerifyOperation(bundle, tel, REQUEST_ID_REQ_SMS_PIN, true, this);
        // The observer is registered before execute, so the result reaches handleRequestFinished.
        operation.addRequestObserver(this);
        operation.execute(new Void[0]);

    }

    private void verifyPinOperation() {

        // An empty PIN sets an error on the field and sends nothing.
        if (editTextPinDialog.getText().length() > 0) {
            String code = editTextPinDialog.getText().toString();
            SMSPinVerifyOperation operation = new SMSPinVerifyOperation(telSent, code, bundle, REQUEST_ID_PIN_VERIFY, true, this);
            operation.addRequestObserver(this);
            operation.execute(new Void[0]);
        } else {
            editTextPinDialog.setError(getString(R.string.silver_invalid_pin));
        }
    }

    private void assignBundle() {
        // Sends the verified number and the bundle, with the force-assign flag taken from
        // UserManager and no value for the first argument.
        AssignDirectBundleOperation operation = new AssignDirectBundleOperation(null, telSent, UserManager.getInstance().isForceAssignBundle(), bundle, REQUEST_ID_ASSIGN_BUNDLE, false, this);
        operation.addRequestObserver(this);
        operation.execute(new Void[0]);
    }

    @Override
    public void handleRequestFinished(Object requestId, Throwable error, Object resultObject) {
        super.handleRequestFinished(requestId, error, resultObject);
        if (error == null && resultObject != null && requestId == REQUEST_ID_REQ_SMS_PIN) {
            if (resultObject.equals("STATUS_MOBILE_VERIF_SUCCESS")) {
                assignBundle();
            } else {
                Utilities.showToastMsg(this,getString(R.string.pin_code_sent),Toast.LENGTH_LONG);
                showEnterPinLayout();
            }

        } else if (error == null && resultObject != null && (requestId == REQUEST_ID_PIN_VERIFY || requestId == REQUEST_ID_ASSIGN_BUNDLE)) {
                Intent startHomeActivity = new Intent(DirectBillingSilverActivity.this, HomeActivity.class);
                  // CLEAR_TASK with NEW_TASK empties the current task, so the home screen becomes
                  // its root and Back cannot return to this flow.
                  startHomeActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startHomeActivity);
                finish();
        }
    }


    /**
     * Only afterTextChanged acts. It casts its two views to EditText and Button, so it must be
     * given exactly those types.
     */
    private class InputFieldsTextWatcher implements TextWatcher {
        private View editText;
        private View button;

        private InputFieldsTextWatcher(View editText, View button) {
            this.editText = editText;
            this.button = button;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            if (((EditText) editText).getText().toString().isEmpty()) {
                ((Button) button).setEnabled(false);
            } else {
                ((Button) button).setEnabled(true);

            }
        }
    }


}
