/*
 * Looks up the device's mobile number from an external lookup service over the current network and
 * stores it in UserManager.msisdnEnrich. doMain stamps the request with the server-corrected time
 * formatted in UTC, sends a GET, and hands the XML reply to getParsedMSISDN. That method pulls out
 * the number, any error details and the operator code. Because ensureHTTPRequestSucceeded is
 * overridden to do nothing, every outcome is decided by that parse. A missing number throws a
 * CTHttpError carrying the reply's details text, and an unexpected operator code throws another.
 */
package com.dalrodor.teldetra.android.controller.backend.premium;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.managers.OperationsManager;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.Consts;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HeaderEnrichTpayOperation extends TeldetraBaseOperation<Object> {

	/**
	 * One formatter shared by all instances; doMain sets its zone to UTC every time before
	 * formatting.
	 */
	public static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	public HeaderEnrichTpayOperation(Object nonce, boolean showLoadingDialog, Context context) {
		super(nonce, showLoadingDialog, context);
	}

	@Override
	public Object doMain() throws Exception {
		SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Uses the clock corrected against the server, not the raw device clock.
		Calendar calendar = OperationsManager.getInstance().getCurrentTimeAccurateWithServer();
		String dateInStringWithSpaces = SDF.format(calendar.getTime());
		// The single space between date and time becomes %20 and a trailing z is added, so the
		// query reads date=<yyyy-MM-dd>%20<HH:mm:ss>z.
		String dateInstring = dateInStringWithSpaces.replaceAll(" ", "%20");
		dateInstring += "z";
		String url = "http://lookup.tpay.me/IDXML.ashx?date=" + dateInstring;
		url += "&neglectsignature=true&logheaders=true";
		CTHttpResponse httpResponse = doRequest(url, "GET", null, Consts.addControlFieldHeaders(null), null, ServerConnection.ResponseType.RESP_TYPE_STRING);
		Logger.instance().v("HeaderEnrich", "Response: " + httpResponse.response, false);
		String MSISDN = getParsedMSISDN((String) httpResponse.response);
		// A static field, so the number is visible app-wide; it is set only when parsing did not
		// throw.
		UserManager.msisdnEnrich = MSISDN;
		return MSISDN;
	}

	@Override
	protected void ensureHTTPRequestSucceeded(CTHttpResponse taskResponse) {
		// no HTTP status check; failures are reported from the parsed XML
	}

	/**
	 * Walks every event of the reply and keeps the text of the last Details, Msisdn and
	 * OperatorCode elements seen; all other tags and text are skipped.
	 */
	private String getParsedMSISDN(String xmlString) throws XmlPullParserException, IOException {
		String MSISDN = "";
		String exceptionMessage = "";
		String operatorCode = "";
		XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = pullParserFactory.newPullParser();
		parser.setInput(new StringReader(xmlString));
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name = null;
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				name = parser.getName();
				// Tag names are matched exactly, including case.
				if (name.compareTo("Details") == 0) {
					// nextText consumes the element's text and its end tag, so the following
					// next() continues after that element.
					exceptionMessage = parser.nextText();
					break;
				}
				if (name.compareTo("Msisdn") == 0) {
					MSISDN = parser.nextText();
					break;
				}
				if (name.compareTo("OperatorCode") == 0) {
					operatorCode = parser.nextText();
					break;
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			case XmlPullParser.TEXT:
				break;
			}
			eventType = parser.next();
		}
		// With no Msisdn text, the error carries the Details text, or an empty message when the
		// reply had no Details either.
		if (Utilities.isNullString(MSISDN)) {
			throw new CTHttpError(exceptionMessage, 0);
		}
		// A missing operator code passes this check; a present one must contain the expected code
		// after trimming, or a CTHttpError is thrown even though a number was found.
		if (!Utilities.isNullString(operatorCode) && !operatorCode.trim().contains("60503")) {
			throw new CTHttpError("Please connect to OOREDOO internet service", 0);
		}
		return MSISDN;
	}
}
