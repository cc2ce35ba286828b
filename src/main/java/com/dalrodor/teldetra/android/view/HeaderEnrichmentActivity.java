/*
 * Checks whether mobile data is connected and, if so, runs the enrichment operation, then moves on
 * to LoginOptionsActivity once that succeeds. refresh runs on create and on each try-again tap;
 * without mobile data it only shows a prompt to connect. While a request runs, the try-again
 * button is disabled and shows a loading label. handleRequestFinished re-enables it and turns HTTP
 * errors into a status message. A hidden button builds a lookup URL stamped with the
 * server-corrected UTC time and opens it in a browser.
 */
package com.dalrodor.teldetra.android.view;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.backend.premium.HeaderEnrichTpayOperation;
import com.dalrodor.teldetra.android.controller.managers.OperationsManager;

import java.util.Calendar;
import java.util.TimeZone;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.RequestHandler;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

public class HeaderEnrichmentActivity extends TeldetraBaseActivity {

	public HeaderEnrichmentActivity() {
		super(R.layout.header_enrich, false);
	}

	/**
	 * Identifies the enrichment request when its result reaches handleRequestFinished.
	 */
	private static final Integer REQUEST_ID_ENRICHMENT = 100;

	TextView textViewHeaderEnrichStatus;
	Button buttonEnrichTryAgain;

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {

		buttonEnrichTryAgain = (Button) findViewById(R.id.buttonEnrichTryAgain);
		textViewHeaderEnrichStatus = (TextView) findViewById(R.id.textViewHeaderEnrichStatus);

		buttonEnrichTryAgain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				refresh();

			}
		});

		// Hidden here and never made visible in this class. Its listener only runs if the button
		// is shown some other way.
		findViewById(R.id.buttonOpenEnrichURL).setVisibility(View.GONE);
		findViewById(R.id.buttonOpenEnrichURL).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						Calendar now = OperationsManager.getInstance().getCurrentTimeAccurateWithServer();

						// Sets UTC on the shared static formatter, which then stays set for any
						// later use of it. Spaces in the formatted date become %20 so the query
						// string holds no raw spaces, and a literal z is appended.
						HeaderEnrichTpayOperation.SDF.setTimeZone(TimeZone
								.getTimeZone("UTC"));
						String date = HeaderEnrichTpayOperation.SDF.format(
								now.getTime()).replaceAll(" ", "%20");

						date = date + "z";

						String requestUrl = "http://lookup.tpay.me/IDXML.ashx?date="+date;
						
						requestUrl += "&neglectsignature=true&logheaders=true";

						Intent browserIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(requestUrl));
						startActivity(browserIntent);
					}
				});

		refresh();

	}

	private void refresh() {
		ConnectivityManager manager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device without mobile data (or without Wi-Fi) has no info for it.
		NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean is3g = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
		boolean isWifi = wifiInfo != null && wifiInfo.isConnectedOrConnecting();

		Logger.instance().v("Connection",
				"is3G? " + is3g + " Wifi? " + isWifi, false);

		// Only mobile data decides. A Wi-Fi-only connection is logged but still gets the connect
		// prompt instead of a request.
		if (!is3g) {
			textViewHeaderEnrichStatus
					.setText(getString(R.string.connect_three_g));
		} else {
			callHeaderEnrichment();
		}

	}

	/**
	 * Shows the waiting state and disables try-again, so a second request cannot start until
	 * handleRequestFinished re-enables the button.
	 */
	public void callHeaderEnrichment() {
		textViewHeaderEnrichStatus.setText(getString(R.string.wait_moment));
		buttonEnrichTryAgain.setText(getString(R.string.loading));
		buttonEnrichTryAgain.setEnabled(false);
		HeaderEnrichTpayOperation pop = new HeaderEnrichTpayOperation(REQUEST_ID_ENRICHMENT,
				false, this);
		pop.addRequestObserver(this);
		pop.execute();
	}

	@Override
	public void handleRequestFinished(Object requestId, Throwable error,
			Object resultObject) {

		// Runs on success and failure alike: it restores the button and clears the status before
		// choosing what to show.
		buttonEnrichTryAgain.setEnabled(true);
		buttonEnrichTryAgain.setText(getString(R.string.try_again));
		String errorMsgToDisplay = "";
		textViewHeaderEnrichStatus.setText(errorMsgToDisplay);

		if (error != null && error instanceof CTHttpError) {

			int errorCode = ((CTHttpError) error).getStatusCode();
			String errorMsg = ((CTHttpError) error).getErrorMsg();

			// Timeout is checked first, then the -1 connection-error code, then a non-empty server
			// message. For example, code -1 that is not a timeout shows conn_error; if nothing
			// applies, the status stays empty.
			if (RequestHandler.isRequestTimedOut(errorCode))
				errorMsgToDisplay = getString(R.string.timeout);
			else if (errorCode == -1)
				errorMsgToDisplay = getString(R.string.conn_error);
			else if (!Utilities.isNullString(errorMsg)) {
				errorMsgToDisplay = errorMsg;
			}

			textViewHeaderEnrichStatus.setText(errorMsgToDisplay);

		} else {

			// Errors that are not CTHttpError also land in this branch, but only a null error for
			// the enrichment id moves on. Any other error leaves the status cleared.
			if (REQUEST_ID_ENRICHMENT == requestId) {
				if (error == null) {
					Intent intent = new Intent(this,
							LoginOptionsActivity.class);
					// The no-animation flag together with overridePendingTransition(0, 0) makes
					// the switch instant, and finish removes this screen from the back stack.
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					this.overridePendingTransition(0, 0);
					finish();
				}
			}

		}

	}

}
