/*
 * Runs a billing page inside a WebView and sends the user on according to the result it reports.
 * doOnCreate finds the views, registers the JavaScript bridge, reads the PremiumBundle from the
 * intent, installs the WebView callbacks and then loads the page. A result can arrive three ways:
 * through intercepted navigations, through resource loads, or through bridge calls. Success only
 * sets a flag, which the next progress callback turns into a move to HomeActivity. Failure passes
 * the same bundle to DirectBillingSilverActivity. Two latched booleans keep each of these moves
 * from starting more than once, and every step is appended to UserManager.GOLDEN_LOGS.
 */
package com.dalrodor.teldetra.android.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.managers.DataEncryption;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.premium.PremiumBundle;

import java.net.URLEncoder;

import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

public class DirectBillingGoldenActivity extends TeldetraBaseActivity implements
		View.OnClickListener {

	/**
	 * Both result URLs are matched with equals, and alongside them a substring test for
	 * "?subscribe=success" or "?subscribe=fail" is made on any URL.
	 */
	public String SUCCESS_URL = "http://localhost/success";
	public String FAIL_URL = "http://localhost/fail";

	RelativeLayout layoutLoadingWebView;
	LinearLayout linearLayoutWebViewBack;
	ImageView imageViewBackButton;
	ImageView imageViewForwardButton;
	WebView webViewWebView;
	TextView textViewSendDebug;
	PremiumBundle bundle;

	/**
	 * Latched by the first showFailedGolden call, so a second failure signal does not start the
	 * silver activity again. For example, a fail resource load followed by an onGoldenFail bridge
	 * call starts it only once.
	 */
	private boolean isPaymentFailedBefore = false;
	/**
	 * Set by any success signal and reset to false by onProgressChanged when that callback acts on
	 * it, so success takes effect only on the next progress update.
	 */
	boolean isSuccesAndRedirectToHome = false;
	/**
	 * Latched by redirectToHome; once true, onProgressChanged ignores all further progress.
	 */
	boolean isRedirectedTomHome = false;

	public DirectBillingGoldenActivity() {
		super(R.layout.direct_billing_golden);
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {

		isPaymentFailedBefore = false;
		linearLayoutWebViewBack = (LinearLayout) findViewById(R.id.linearLayoutWebViewBack);
		webViewWebView = (WebView) findViewById(R.id.webViewWebView);
		layoutLoadingWebView = (RelativeLayout) findViewById(R.id.layoutLoadingWebView);
		imageViewBackButton = (ImageView) findViewById(R.id.imageViewBackButton);
		imageViewForwardButton = (ImageView) findViewById(R.id.imageViewForwardButton);
		textViewSendDebug = (TextView) findViewById(R.id.textViewSendDebug);

		// The page script reaches WebAppInterface under the name "Android". It is registered
		// before loadURL so the first page already sees it.
		webViewWebView.addJavascriptInterface(new WebAppInterface(this),
				"Android");

		UserManager.GOLDEN_LOGS += "----------------------------------------";
		textViewSendDebug.setVisibility(View.GONE);

		// bundle stays null without extras, yet loadURL reads bundle.payment.transactionId, so
		// this activity expects to be started with the "bundleKeyBundle" extra.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			bundle = (PremiumBundle) extras
					.getSerializable("bundleKeyBundle");
		}

		lockMenu();
		handleButtonsEvents();
		// Runs after handleButtonsEvents so the WebView clients are in place before the first
		// request and see its redirects.
		loadURL();

	}

	/**
	 * Can be reached from WebViewClient callbacks and from the bridge. It forwards the same
	 * PremiumBundle under the same extra key and then finishes this activity.
	 */
	private void showFailedGolden() {
		if (!isPaymentFailedBefore) {
			Intent intent = new Intent(this, DirectBillingSilverActivity.class);
			intent.putExtra("bundleKeyBundle", bundle);
			startActivity(intent);
			finish();
		}
		isPaymentFailedBefore = true;
	}

	private void loadURL() {

		webViewWebView.getSettings().setLoadWithOverviewMode(true);
		webViewWebView.getSettings().setUseWideViewPort(true);
		webViewWebView.getSettings().setJavaScriptEnabled(true);
		webViewWebView.getSettings().setBuiltInZoomControls(false);

		String htmlStr = "";
		// The query carries the encrypted detected MSISDN and the transaction id, and the same URL
		// text is then logged and appended to GOLDEN_LOGS.
		webViewWebView.loadUrl("http://portal.example/windMobile.php?msisdn="
				+ UserManager.getInstance().getDetectedMSISDNEncrypted()
				+ "&transid=" + bundle.payment.transactionId);

		Logger.instance().v(
				"HTML",
				htmlStr
						+ "\nurl:http://portal.example/windMobile.php?msisdn="
						+ UserManager.getInstance()
								.getDetectedMSISDNEncrypted() + "&transid="
						+ bundle.payment.transactionId, false);
		UserManager.GOLDEN_LOGS += "Basic URL: http://portal.example/windMobile.php?msisdn="
				+ UserManager.getInstance().getDetectedMSISDNEncrypted()
				+ "&transid=" + bundle.payment.transactionId + "\n";
	}

	@SuppressWarnings("unused")
	private String getURL() {
		String baseURL = "http://203.0.113.10/iframe/Registration?templateId=9";
		String encodingToken = "u=USERNAME&amp;p=PASSWORD&amp;s=SERVICE_ID&amp;us="
				+ SUCCESS_URL
				+ "&amp;uf="
				+ FAIL_URL
				+ "&amp;t="
				+ UserManager.getInstance().getDetectedMSISDN()
				+ "&amp;i="
				+ bundle.payment.transactionId;
		String url = null;
		String urlQueryAfterEncode = null;
		try {
			Logger.instance().v("Get Url", "Before ENcrypt", false);
			String urlQueryAfterEncrypt = new DataEncryption()
					.encrypt(encodingToken);

			Logger.instance().v("Get Url",
					"after ENcrypt: " + urlQueryAfterEncrypt, false);

			urlQueryAfterEncode = URLEncoder.encode(urlQueryAfterEncrypt);

			Logger.instance().v("Get Url",
					"after doing url encoder: " + urlQueryAfterEncode, false);
			url = baseURL + "&tokenValue=" + urlQueryAfterEncode;
			Logger.instance().v("Get Url", "Full url: " + url, false);

		} catch (Exception e) {
			e.printStackTrace();
		}

		Logger.instance().v("LoadingUrl", "Url: " + url, false);
		return url;
	}

	private void handleButtonsEvents() {
		linearLayoutWebViewBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		webViewWebView.setWebViewClient(new WebViewClient() {

			// Returns true when onReload recognised a result URL. Otherwise it loads the URL
			// itself in this WebView and returns false.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean isReloading = false;
				Logger.instance().v("webview-redir", "Redirecting: " + url,
						false);
				UserManager.GOLDEN_LOGS += "onUrlReloading: url: " + url + "\n";
				if (onReload(view, url))
					isReloading = true;
				else
					view.loadUrl(url);

				return isReloading;
			}

			private boolean onReload(WebView view, String url) {
				if (!Utilities.isNullString(url)) {
					if (url.equals(SUCCESS_URL)
							|| url.contains("?subscribe=success")) {

						view.loadUrl(url);
						isSuccesAndRedirectToHome = true;
						return true;

					} else if (url.equals(FAIL_URL)
							|| url.contains("?subscribe=fail")) {

						showFailedGolden();
						return true;
					}
				}
				return false;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				Logger.instance().v("onLoadResource", "Load:: " + url, false);
				UserManager.GOLDEN_LOGS += "onLoadResource: url: " + url + "\n";
				if (!Utilities.isNullString(url)) {
					if (url.equals(SUCCESS_URL)
							|| url.contains("?subscribe=success")) {

						isSuccesAndRedirectToHome = true;

					} else if (url.equals(FAIL_URL)
							|| url.contains("?subscribe=fail")) {

						showFailedGolden();
						return;
					}
				}
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);
				UserManager.GOLDEN_LOGS += "onPageFinished: url: " + url + "\n";
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				UserManager.GOLDEN_LOGS += "onPageStarted: url: " + url + "\n";
			}

		});

		webViewWebView.setWebChromeClient(new WebChromeClient() {

			// Success becomes navigation here. Example: with the flag set, a tick at any progress
			// value (say 40) hides the loader and the view, stops loading and calls
			// redirectToHome. Without the flag, progress below 100 shows the loader, and progress
			// of 100 logs the final and original URLs and hides it.
			public void onProgressChanged(WebView view, int progress) {

				if (!isRedirectedTomHome) {
					if (isSuccesAndRedirectToHome) {

						isSuccesAndRedirectToHome = false;
						layoutLoadingWebView.setVisibility(View.GONE);
						view.setVisibility(View.INVISIBLE);
						try {
							webViewWebView.stopLoading();
						} catch (Exception e) {
						}

						redirectToHome();
					} else {
						if (progress < 100) {
							layoutLoadingWebView.setVisibility(View.VISIBLE);
						} else {
							UserManager.GOLDEN_LOGS += "Progress finished: url: "
									+ webViewWebView.getUrl()
									+ " , Original URL: "
									+ webViewWebView.getOriginalUrl() + "\n";

							Logger.instance().v(
									"Finish load",
									"Progress finished: url: "
											+ webViewWebView.getUrl()
											+ " , Original URL: "
											+ webViewWebView.getOriginalUrl(),
									false);
							layoutLoadingWebView.setVisibility(View.GONE);
						}

					}

				}

			}

		});
	}

	/**
	 * Schedules a silent login through UserManager with the arguments shown. NEW_TASK together
	 * with CLEAR_TASK makes HomeActivity the root of a fresh task, so Back cannot return to this
	 * page.
	 */
	private void redirectToHome() {
		if (!isRedirectedTomHome) {
			UserManager
					.getInstance()
					.scheduleCallSilentLogin(15, this, false);
			Intent intent = new Intent(this, HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
		isRedirectedTomHome = true;
	}

	@Override
	public void onClick(View view) {

	}

	/**
	 * Callbacks the billing page reports its result through from JavaScript.
	 */
	public class WebAppInterface {
		Context mContext;

		WebAppInterface(Context c) {
			mContext = c;
		}

		/**
		 * Page script calls this as Android.onGoldenFail(). It follows the same single-shot
		 * failure path as the URL checks.
		 */
		@JavascriptInterface
		public void onGoldenFail() {
			UserManager.GOLDEN_LOGS += "HtmlWebInterface: onGoldenFail() called\n";
			Logger.instance().v("OnGoldenInterface",
					"onGolden xx-Fail-xx called", false);
			showFailedGolden();
		}

		/**
		 * Only sets the flag; the move to HomeActivity waits for the next onProgressChanged call.
		 */
		@JavascriptInterface
		public void onGoldenSuccess() {
			UserManager.GOLDEN_LOGS += "HtmlWebInterface: onGoldenSuccess() called\n";
			Logger.instance().v("OnGoldenInterface", "onGolden Success called",
					false);
			isSuccesAndRedirectToHome = true;
		}

	}

}
