/*
 * Part of the server replacement, the stand-in for the app's backend (see TeldetraServer): bundles
 * and billing, where paid bundles answer unpaid.
 */
package teldetra.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Bundles (data/bundles.json) and billing. A free bundle is assigned to anyone. Nothing is paid
 * here: every other assignment, purchase and PIN check answers unpaid (603 bundle not assigned)
 * and the mobile verification answers "false", unless a test's own call (TeldetraServer.markPaid)
 * marked the user paid. Stream and download checks judge the account's package (600 no or expired
 * package, 601 and 602 limits). The TPay number lookup finds no number.
 */
final class BillingHandler extends Area {

	// Fields of the bundle list and of a bundle.
	private static final String BUNDLES = "bundles";
	private static final String BUNDLE_ID = "id";
	private static final String BUNDLE_VALIDITY = "validity";
	private static final String BUNDLE_NUM_DOWNLOAD = "numDownload";
	private static final String BUNDLE_NUM_STREAM = "numStream";
	private static final String BUNDLE_PAYMENT_TYPE = "paymentType";
	private static final String BUNDLE_PAYMENT = "payment";
	private static final String PAYMENT_ID = "id";
	private static final String PAYMENT_TYPE_FREE = "FREE";
	private static final String PAYMENT_TYPE_TPAY = "DIRECT_TPAY_BILLING";

	// Fields of a package (the user's subscription).
	private static final String PACKAGE_BUNDLE = "bundle";
	private static final String PACKAGE_END_DATE = "endDate";
	private static final String PACKAGE_NUM_DOWNLOAD = "numDownload";
	private static final String PACKAGE_DEACTIVATED = "deactivated";
	static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	/** The song of a stream or download check. */
	private static final String BODY_CONTENT_CODE = "contentCode";
	/** The bundle of a Google Play purchase. */
	private static final String BODY_BUNDLE_ID = "bundleId";

	// The answer of a TPay operation (TeldetraBaseOperation.ensureTpayResponseSuccess).
	private static final String TPAY_STATUS = "operationStatusCode";
	private static final String TPAY_MESSAGE = "errorMessage";

	static final int ERROR_PACKAGE_EXPIRED = 600;
	static final int ERROR_DOWNLOADS_LIMIT = 601;
	static final int ERROR_STREAMS_LIMIT = 602;
	static final int ERROR_NOT_ASSIGNED = 603;

	private final JSONObject bundleList;
	private final JSONArray bundles;
	/** The PIN sent to each mobile number. */
	private final Map<String, String> sentPins = new HashMap<String, String>();
	private final Random random = new Random();

	BillingHandler(Store store) throws IOException {
		super(store);
		bundleList = (JSONObject) store.read("bundles.json");
		bundles = bundleList.optJSONArray(BUNDLES);
	}

	@Override
	String[] contexts() {
		return new String[] { "/maz-web/api/user/bundle", "/maz-web/api/user/mobile/", "/maz-web/api/tpay/",
				"/maz-web/api/billing/", "/IDXML.ashx" };
	}

	@Override
	Answer answer(Request request) throws JSONException {
		String path = request.path;
		if (path.equals("/maz-web/api/user/bundles")) {
			return Answer.ok(bundleList);
		} else if (path.equals("/IDXML.ashx")) {
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Result><Msisdn></Msisdn><OperatorCode></OperatorCode>"
					+ "<Details>No mobile number was found for this connection.</Details></Result>";
			return Answer.plain(200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
		}
		Store.Account account = signedIn(request);
		if (path.equals("/maz-web/api/user/bundle")) {
			return Answer.ok(assign(account, bundle(BUNDLE_ID, request.requiredParam("bundleID"))));
		} else if (path.equals("/maz-web/api/user/bundle/direct")) {
			request.requiredParam("mobileNumber");
			return Answer.ok(assign(account, paymentBundle(request.requiredParam("directPaymentID"))));
		} else if (path.equals("/maz-web/api/tpay/direct/assign")) {
			request.requiredParam("mobileNumber");
			return Answer.ok(assign(account, paymentBundle(request.requiredParam("mazDirectPaymentId"))));
		} else if (path.equals("/maz-web/api/user/bundle/android")) {
			return Answer.ok(assign(account, bundle(BUNDLE_ID, request.json().optString(BODY_BUNDLE_ID))));
		} else if (path.equals("/maz-web/api/user/bundle/deactivate")) {
			JSONObject pack = activePackage(account);
			pack.put(PACKAGE_DEACTIVATED, true);
			return Answer.ok(pack);
		} else if (path.equals("/maz-web/api/user/mobile/checkVerify") || path.equals("/maz-web/api/tpay/mobile/checkVerified")) {
			request.requiredParam("mobileNumber");
			return Answer.text(account.paid ? "true" : "false", "text/plain");
		} else if (path.equals("/maz-web/api/user/mobile/requestPin") || path.equals("/maz-web/api/tpay/mobile/requestPin")) {
			// The PIN would go out by SMS; TeldetraServer.sentPin tells it to a test.
			sentPins.put(request.requiredParam("mobileNumber"), String.format("%04d", random.nextInt(10000)));
			return Answer.text("PIN sent", "text/plain");
		} else if (path.equals("/maz-web/api/user/mobile/verifyPin") || path.equals("/maz-web/api/tpay/mobile/verifyPin")) {
			boolean tpay = path.startsWith("/maz-web/api/tpay/");
			JSONObject bundle = paymentBundle(request.requiredParam(tpay ? "mazDirectPaymentId" : "directPaymentID"));
			requirePaid(account);
			if (!request.requiredParam("pin").equals(sentPins.get(request.requiredParam("mobileNumber")))) {
				throw new Refusal(ERROR_REFUSED, "The PIN is wrong.");
			}
			return Answer.ok(assign(account, bundle));
		} else if (path.equals("/maz-web/api/tpay/bundle/purchase")) {
			request.requiredParam("mobileNumber");
			assign(account, bundle(BUNDLE_PAYMENT_TYPE, PAYMENT_TYPE_TPAY));
			return Answer.ok(new JSONObject().put(TPAY_STATUS, "0").put(TPAY_MESSAGE, ""));
		} else if (path.equals("/maz-web/api/billing/stream/song") || path.equals("/maz-web/api/billing/stream/deduct")) {
			song(request);
			JSONObject pack = activePackage(account);
			if (account.streamsLeft == 0) {
				throw new Refusal(ERROR_STREAMS_LIMIT, "You have no streams left in your bundle.");
			}
			if (path.endsWith("/deduct") && account.streamsLeft > 0) {
				account.streamsLeft--;
			}
			return Answer.ok(pack);
		} else if (path.equals("/maz-web/api/billing/download/song")) {
			song(request);
			JSONObject pack = activePackage(account);
			int downloadsLeft = pack.getInt(PACKAGE_NUM_DOWNLOAD);
			if (downloadsLeft == 0) {
				throw new Refusal(ERROR_DOWNLOADS_LIMIT, "You have no downloads left in your bundle.");
			}
			if (downloadsLeft > 0) {
				pack.put(PACKAGE_NUM_DOWNLOAD, downloadsLeft - 1);
			}
			return Answer.ok(pack);
		}
		throw new Refusal(ERROR_NOT_FOUND, "No such request.");
	}

	/**
	 * Test only (through TeldetraServer.markPaid): from now on billing answers paid for the
	 * account, which gets a package of the first bundle that is not free when it has none.
	 */
	void markPaid(Store.Account account) throws JSONException {
		account.paid = true;
		if (!hasActivePackage(account)) {
			for (int i = 0; i < bundles.length(); i++) {
				if (!PAYMENT_TYPE_FREE.equals(bundles.optJSONObject(i).opt(BUNDLE_PAYMENT_TYPE))) {
					assign(account, bundles.optJSONObject(i));
					return;
				}
			}
		}
	}

	/** Test only (through TeldetraServer.sentPin): the PIN last sent to a mobile number. */
	String sentPin(String mobileNumber) {
		return sentPins.get(mobileNumber);
	}

	private static void requirePaid(Store.Account account) {
		if (!account.paid) {
			throw new Refusal(ERROR_NOT_ASSIGNED, "The bundle could not be assigned: it was not paid.");
		}
	}

	/** Gives the account a package of the bundle, starting now: a free one at once, another when paid. */
	private JSONObject assign(Store.Account account, JSONObject bundle) throws JSONException {
		if (!PAYMENT_TYPE_FREE.equals(bundle.opt(BUNDLE_PAYMENT_TYPE))) {
			requirePaid(account);
		}
		long validityDays = bundle.getLong(BUNDLE_VALIDITY);
		JSONObject pack = new JSONObject();
		pack.put(PACKAGE_BUNDLE, bundle);
		pack.put(PACKAGE_END_DATE, dateTimeFormat().format(new Date(System.currentTimeMillis() + validityDays * 24L * 60L * 60L * 1000L)));
		pack.put(PACKAGE_NUM_DOWNLOAD, bundle.get(BUNDLE_NUM_DOWNLOAD));
		pack.put(PACKAGE_DEACTIVATED, false);
		account.streamsLeft = bundle.getInt(BUNDLE_NUM_STREAM);
		account.profile.put(Store.USER_PREMIUM_PACKAGE, pack);
		account.profile.put(Store.USER_SHOULD_SUBSCRIBE, false);
		return pack;
	}

	/** The account's package, refused as expired when it is missing or past its end. */
	private JSONObject activePackage(Store.Account account) {
		if (!hasActivePackage(account)) {
			throw new Refusal(ERROR_PACKAGE_EXPIRED, "Your bundle has expired. Please renew it.");
		}
		return account.profile.optJSONObject(Store.USER_PREMIUM_PACKAGE);
	}

	private static boolean hasActivePackage(Store.Account account) {
		JSONObject pack = account.profile.optJSONObject(Store.USER_PREMIUM_PACKAGE);
		try {
			return pack != null && dateTimeFormat().parse(pack.optString(PACKAGE_END_DATE)).after(new Date());
		} catch (ParseException e) {
			return false;
		}
	}

	private JSONObject bundle(String field, String value) {
		for (int i = 0; i < bundles.length(); i++) {
			if (String.valueOf(bundles.optJSONObject(i).opt(field)).equals(value)) {
				return bundles.optJSONObject(i);
			}
		}
		throw new Refusal(ERROR_NOT_FOUND, "No such bundle.");
	}

	/** The bundle whose direct payment has this id. */
	private JSONObject paymentBundle(String paymentId) {
		for (int i = 0; i < bundles.length(); i++) {
			JSONObject payment = bundles.optJSONObject(i).optJSONObject(BUNDLE_PAYMENT);
			if (payment != null && paymentId.equals(payment.optString(PAYMENT_ID))) {
				return bundles.optJSONObject(i);
			}
		}
		throw new Refusal(ERROR_NOT_FOUND, "No such bundle.");
	}

	/** Refuses a stream or download check for a song the catalogue does not hold. */
	private void song(Request request) throws JSONException {
		if (store.content(request.json().optString(BODY_CONTENT_CODE)) == null) {
			throw new Refusal(ERROR_NOT_FOUND, "No such song.");
		}
	}

	private static SimpleDateFormat dateTimeFormat() {
		return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
	}
}
