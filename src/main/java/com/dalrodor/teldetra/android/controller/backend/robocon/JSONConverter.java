/*
 * Maps between org.json objects and the model through static, stateless methods. There are parsers
 * for catalogue categories and contents, configuration, users, bundles and packages, ads,
 * playlists, friends and the social feed, and builders for the bodies the backend operations post.
 * Required fields use getString, getLong or getJSONArray and throw JSONException when missing.
 * Optional ones go through optString, optDate or JSONObject's opt methods. Enum fields are read
 * with valueOf, so an unknown name throws IllegalArgumentException rather than JSONException.
 */
package com.dalrodor.teldetra.android.controller.backend.robocon;

import com.android.vending.billing.util.Purchase;
import com.dalrodor.teldetra.android.controller.apps.AppClient;
import com.dalrodor.teldetra.android.model.Bundle;
import com.dalrodor.teldetra.android.model.Configuration;
import com.dalrodor.teldetra.android.model.Friend;
import com.dalrodor.teldetra.android.model.MazAdApplicableScreensEnum;
import com.dalrodor.teldetra.android.model.MazAdDTO;
import com.dalrodor.teldetra.android.model.MazAdsBaseWindowDTO;
import com.dalrodor.teldetra.android.model.MazAdsExtendedWindowDTO;
import com.dalrodor.teldetra.android.model.PaginationResult;
import com.dalrodor.teldetra.android.model.Playlist;
import com.dalrodor.teldetra.android.model.PlaylistEntry;
import com.dalrodor.teldetra.android.model.SocialInfo;
import com.dalrodor.teldetra.android.model.User;
import com.dalrodor.teldetra.android.model.premium.BundleRenewalEnum;
import com.dalrodor.teldetra.android.model.premium.LangProperty;
import com.dalrodor.teldetra.android.model.premium.PremiumBundle;
import com.dalrodor.teldetra.android.model.premium.PremiumPackage;
import com.dalrodor.teldetra.android.model.robbocon.AlbumInfo;
import com.dalrodor.teldetra.android.model.robbocon.ArtistInfo;
import com.dalrodor.teldetra.android.model.robbocon.CategoryCollection;
import com.dalrodor.teldetra.android.model.robbocon.CategoryInfo;
import com.dalrodor.teldetra.android.model.robbocon.Content;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the answers of the backend and of the catalogue into the model, and writes the request
 * bodies. Every JSON field name of the format is one of the constants below; a field that may be
 * missing or null is read as null (or false, or 0).
 */
public class JSONConverter {

	/** The list of a catalogue answer (categories or contents) and of a page of results. */
	private static final String ITEMS = "items";

	// Category
	private static final String CATEGORY_ID = "catId";
	/**
	 * Several objects share the same key, such as "name" or "id". Each has its own constant, so
	 * one object's format can change without touching the others.
	 */
	private static final String CATEGORY_NAME = "name";
	private static final String CATEGORY_IMAGE_URL = "imageUrl";
	/**
	 * Must be the name of a CategoryInfo.ItemType, read with valueOf.
	 */
	private static final String CATEGORY_ITEMS_TYPE = "itemsType";
	/** The place of the category in the catalogue's own order. */
	private static final String CATEGORY_ORDER = "order";

	// Content, its artist, album and full track
	private static final String CONTENT_CODE = "code";
	private static final String CONTENT_NAME = "name";
	/**
	 * Whole seconds, read as a long; a missing value gives 0.
	 */
	private static final String CONTENT_DURATION_SECONDS = "durationSeconds";
	private static final String CONTENT_PREVIEW_URL = "previewUrl";
	private static final String CONTENT_ARTIST = "artist";
	private static final String CONTENT_ALBUM = "album";
	/**
	 * An object with the full track's streaming and download URLs, as opposed to the previewUrl.
	 */
	private static final String CONTENT_FULL_TRACK = "fullTrack";
	private static final String ARTIST_NAME = "name";
	private static final String ARTIST_IMAGE = "image";
	private static final String ALBUM_NAME = "name";
	private static final String ALBUM_IMAGE = "image";
	private static final String FULL_TRACK_STREAMING_URL = "streamingUrl";
	private static final String FULL_TRACK_DOWNLOAD_URL = "downloadUrl";

	// Configuration and its service
	private static final String CONFIGURATION_ADS_TYPE = "adsType";
	private static final String CONFIGURATION_APP_CLIENT = "appClient";
	private static final String CONFIGURATION_DOWNLOADS_ENABLED = "downloadsEnabled";
	private static final String CONFIGURATION_PREMIUM_SERVICE_ENABLED = "premiumServiceEnabled";
	private static final String CONFIGURATION_BANNER_IMAGE = "bannerImage";
	private static final String CONFIGURATION_SERVICE = "service";
	/**
	 * Flags inside the service object; missing ones read as false.
	 */
	private static final String SERVICE_WIND = "wind";
	private static final String SERVICE_ALGERIA = "algeria";
	private static final String SERVICE_LANG_PROPERTIES = "langProperties";

	// Language property
	private static final String LANG_PROPERTY_KEY = "key";
	private static final String LANG_PROPERTY_LANG = "lang";
	private static final String LANG_PROPERTY_VALUE = "value";

	// User
	private static final String USER_ID = "id";
	private static final String USER_EMAIL = "email";
	private static final String USER_NAME = "name";
	/**
	 * The key is "mobileNo", while the model calls the field the mobile number.
	 */
	private static final String USER_MOBILE = "mobileNo";
	private static final String USER_BIRTH_DATE = "birthDate";
	private static final String USER_SUBSCRIPTION_DATE = "subscriptionDate";
	private static final String USER_PHOTO_HASH = "photoHash";
	private static final String USER_HAS_PASSWORD = "hasPassword";
	private static final String USER_SOCIAL_FEED = "socialFeed";
	private static final String USER_FACEBOOK_CONNECTED = "facebookConnected";
	private static final String USER_SMS_SUBSCRIPTION = "smsSubscription";
	private static final String USER_VERIFIED = "verified";
	private static final String USER_SHOULD_SUBSCRIBE = "shouldSubscribe";
	private static final String USER_NEED_TO_ACCEPT_TERMS = "needToAcceptTerms";
	private static final String USER_DETECTED_MSISDN = "detectedMsisdn";
	private static final String USER_AUTH_TOKEN = "authToken";
	/**
	 * A nested package object, read by parsePremiumPackage.
	 */
	private static final String USER_PREMIUM_PACKAGE = "premiumPackage";

	/** The Facebook access token of a Facebook sign-in or link, and the token of a password set. */
	private static final String ACCESS_TOKEN = "accessToken";
	/** The passwords of a password change or set. */
	private static final String OLD_PASSWORD = "oldPassword";
	private static final String NEW_PASSWORD = "newPassword";

	// Bundle list, bundle and its payment
	private static final String BUNDLES = "bundles";
	private static final String BUNDLE_ID = "id";
	private static final String BUNDLE_NAME = "name";
	private static final String BUNDLE_DESCRIPTION = "description";
	private static final String BUNDLE_PRICE = "price";
	private static final String BUNDLE_CURRENCY = "currency";
	/**
	 * The counts and the validity are read with optInt, so a missing one reads as 0.
	 */
	private static final String BUNDLE_VALIDITY = "validity";
	private static final String BUNDLE_NUM_DOWNLOAD = "numDownload";
	private static final String BUNDLE_NUM_STREAM = "numStream";
	private static final String BUNDLE_CLIENT_PRODUCT_ID = "clientProductId";
	/**
	 * Required, and must be the name of a PremiumBundle.PaymentType.
	 */
	private static final String BUNDLE_PAYMENT_TYPE = "paymentType";
	private static final String BUNDLE_RENEWAL = "renewal";
	/**
	 * An optional object whose four fields are all optional strings.
	 */
	private static final String BUNDLE_PAYMENT = "payment";
	private static final String BUNDLE_LANG_PROPERTIES = "langProperties";
	private static final String PAYMENT_ID = "id";
	private static final String PAYMENT_TRANSACTION_ID = "transactionId";
	private static final String PAYMENT_SMS_CODE = "smsCode";
	private static final String PAYMENT_SMS_PORTAL_PHONE_NUMBER = "smsPortalPhoneNumber";

	// Package (the user's subscription)
	private static final String PACKAGE_BUNDLE = "bundle";
	private static final String PACKAGE_END_DATE = "endDate";
	/**
	 * The same key as the bundle's count, but read from the package object, where it gives the
	 * package's own count.
	 */
	private static final String PACKAGE_NUM_DOWNLOAD = "numDownload";
	private static final String PACKAGE_DEACTIVATED = "deactivated";

	// Billing request bodies
	private static final String BODY_CONTENT_CODE = "contentCode";
	/**
	 * Spelled "bundleID", unlike BODY_BUNDLE_ID's "bundleId"; each body keeps its own spelling.
	 */
	private static final String BODY_ASSIGN_BUNDLE_ID = "bundleID";
	private static final String BODY_BUNDLE_ID = "bundleId";
	private static final String BODY_PRODUCT_ID = "productId";
	private static final String BODY_ORDER_ID = "orderId";
	private static final String BODY_PURCHASE_TOKEN = "purchaseToken";

	// Ad window and ad
	private static final String WINDOW_ID = "id";
	private static final String WINDOW_SCREEN = "screen";
	private static final String WINDOW_AD_ROTATING = "adRotating";
	private static final String WINDOW_DELAY_TIME = "delayTime";
	private static final String WINDOW_POSITION = "position";
	private static final String AD_IMAGE_CHECKSUM = "imageChecksum";
	private static final String AD_TARGET = "target";

	// Playlist: its songs are the codes of its contents, in order
	private static final String PLAYLIST_ID = "id";
	private static final String PLAYLIST_NAME = "name";
	private static final String PLAYLIST_FAVORITE = "favorite";
	/**
	 * An array of strings whose order is the playlist's song order.
	 */
	private static final String PLAYLIST_CONTENT_CODES = "contentCodes";

	// Friend
	private static final String FRIEND_ID = "id";
	private static final String FRIEND_NAME = "name";

	// Social feed item
	private static final String SOCIAL_FRIEND_NAME = "friendName";
	private static final String SOCIAL_CONTENT_NAME = "contentName";

	/** Dates without a time: birth and subscription dates (as the sign-up sends them). */
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	/** Dates with a time: the end of a package. */
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	// Catalogue

	/**
	 * The categories of a category list, in the catalogue's order, or in the given one.
	 * 
	 * @param comparator
	 *            null for the catalogue's own order
	 */
	public static CategoryCollection parseAndSortCategoryCollection(JSONObject json, Comparator<CategoryInfo> comparator)
			throws JSONException {
		// The items array is required; an answer without it throws JSONException.
		JSONArray items = json.getJSONArray(ITEMS);
		List<CategoryInfo> categories = new ArrayList<CategoryInfo>();
		final Map<CategoryInfo, Integer> orders = new HashMap<CategoryInfo, Integer>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			CategoryInfo category = new CategoryInfo();
			// catId and itemsType are required for each item, while name and imageUrl may be null.
			category.setCatId(item.getString(CATEGORY_ID));
			category.setName(optString(item, CATEGORY_NAME));
			category.setImageUrl(optString(item, CATEGORY_IMAGE_URL));
			// An itemsType that names no ItemType throws IllegalArgumentException, which escapes
			// callers that catch only JSONException.
			category.setItemsType(CategoryInfo.ItemType.valueOf(item.getString(CATEGORY_ITEMS_TYPE)));
			categories.add(category);
			// A missing order reads as 0. The map is keyed by the category objects themselves, and
			// the comparator looks up those same objects.
			orders.put(category, item.optInt(CATEGORY_ORDER));
		}
		// The default sorts by ascending order value. For items with orders 2, 0 and 1, the result
		// is the second item, then the third, then the first.
		if (comparator == null) {
			comparator = new Comparator<CategoryInfo>() {
				@Override
				public int compare(CategoryInfo first, CategoryInfo second) {
					return orders.get(first).compareTo(orders.get(second));
				}
			};
		}
		// Collections.sort is stable, so categories with equal orders, such as several with none,
		// keep the answer's order.
		Collections.sort(categories, comparator);
		CategoryCollection collection = new CategoryCollection();
		collection.setCategoryList(categories);
		return collection;
	}

	public static List<Content> parseContentList(JSONObject json) throws JSONException {
		// Each item is parsed with no category. An empty items array gives an empty list; a
		// missing one throws.
		JSONArray items = json.getJSONArray(ITEMS);
		List<Content> contents = new ArrayList<Content>();
		for (int i = 0; i < items.length(); i++) {
			contents.add(parseContentJSON(items.getJSONObject(i), null));
		}
		return contents;
	}

	/**
	 * A content; the JSON may also be a catalogue answer holding it, as RoboConDataExposer answers
	 * for one content code.
	 * 
	 * @param catId
	 *            the catalogue category the content was looked up under (contents keep none)
	 */
	public static Content parseContentJSON(JSONObject json, String catId) throws JSONException {
		// A wrapping answer yields its first item; an empty items array throws JSONException.
		if (json.has(ITEMS)) {
			json = json.getJSONArray(ITEMS).getJSONObject(0);
		}
		Content content = new Content();
		// code is required; every other field may be missing or null.
		content.setCode(json.getString(CONTENT_CODE));
		content.setName(optString(json, CONTENT_NAME));
		// A missing duration reads as 0.
		content.setDurationSeconds(json.optLong(CONTENT_DURATION_SECONDS));
		content.setPreviewUrl(optString(json, CONTENT_PREVIEW_URL));
		// The artist, album and full track are each set only when their object is present and not
		// null; otherwise the content keeps what a new Content holds.
		if (!json.isNull(CONTENT_ARTIST)) {
			JSONObject artistJson = json.getJSONObject(CONTENT_ARTIST);
			ArtistInfo artist = new ArtistInfo();
			artist.setName(optString(artistJson, ARTIST_NAME));
			artist.setImage(optString(artistJson, ARTIST_IMAGE));
			content.setArtist(artist);
		}
		if (!json.isNull(CONTENT_ALBUM)) {
			JSONObject albumJson = json.getJSONObject(CONTENT_ALBUM);
			AlbumInfo album = new AlbumInfo();
			album.setName(optString(albumJson, ALBUM_NAME));
			album.setAlbumImage(optString(albumJson, ALBUM_IMAGE));
			content.setAlbum(album);
		}
		if (!json.isNull(CONTENT_FULL_TRACK)) {
			JSONObject fullTrackJson = json.getJSONObject(CONTENT_FULL_TRACK);
			Content.DistinctType fullTrack = new Content.DistinctType();
			fullTrack.setStreamingURL(optString(fullTrackJson, FULL_TRACK_STREAMING_URL));
			fullTrack.setDownloadURL(optString(fullTrackJson, FULL_TRACK_DOWNLOAD_URL));
			content.setFullTrackDistinctType(fullTrack);
		}
		return content;
	}

	// Configuration

	public static Configuration parseConfigurationResponse(JSONObject json) throws JSONException {
		Configuration configuration = new Configuration();
		// An absent or null adsType leaves the default; an unknown name throws
		// IllegalArgumentException.
		if (!json.isNull(CONFIGURATION_ADS_TYPE)) {
			configuration.setAdsType(Configuration.AdsType.valueOf(json.getString(CONFIGURATION_ADS_TYPE)));
		}
		if (!json.isNull(CONFIGURATION_APP_CLIENT)) {
			configuration.setAppClient(AppClient.valueOf(json.getString(CONFIGURATION_APP_CLIENT)));
		}
		// Missing flags read as false, so downloads and the premium service stay off unless the
		// answer turns them on.
		configuration.setDownloadsEnabled(json.optBoolean(CONFIGURATION_DOWNLOADS_ENABLED));
		configuration.setPremiumServiceEnabled(json.optBoolean(CONFIGURATION_PREMIUM_SERVICE_ENABLED));
		configuration.setBannerImage(optString(json, CONFIGURATION_BANNER_IMAGE));
		if (!json.isNull(CONFIGURATION_SERVICE)) {
			JSONObject serviceJson = json.getJSONObject(CONFIGURATION_SERVICE);
			Configuration.Service service = new Configuration.Service();
			service.setWind(serviceJson.optBoolean(SERVICE_WIND));
			service.setAlgeria(serviceJson.optBoolean(SERVICE_ALGERIA));
			service.setLangProperties(parseLangProperties(serviceJson.optJSONArray(SERVICE_LANG_PROPERTIES)));
			// Set only when the service object is present; otherwise the field keeps the value a
			// new Configuration holds.
			configuration.service = service;
		}
		return configuration;
	}

	private static ArrayList<LangProperty> parseLangProperties(JSONArray json) throws JSONException {
		ArrayList<LangProperty> langProperties = new ArrayList<LangProperty>();
		// The json != null test lets a missing array give an empty list instead of a
		// NullPointerException, so the result is never null.
		for (int i = 0; json != null && i < json.length(); i++) {
			JSONObject propertyJson = json.getJSONObject(i);
			LangProperty property = new LangProperty();
			property.key = optString(propertyJson, LANG_PROPERTY_KEY);
			property.lang = optString(propertyJson, LANG_PROPERTY_LANG);
			property.value = optString(propertyJson, LANG_PROPERTY_VALUE);
			langProperties.add(property);
		}
		return langProperties;
	}

	// User

	public static User parseNewUser(JSONObject json) throws JSONException, ParseException {
		User user = new User();
		// id is required; every other field is optional and reads as null or false.
		user.setId(json.getString(USER_ID));
		user.setEmail(optString(json, USER_EMAIL));
		user.setName(optString(json, USER_NAME));
		user.setMobileNumber(optString(json, USER_MOBILE));
		// Dates use yyyy-MM-dd; text in any other form throws ParseException and fails the whole
		// parse.
		user.setBirthDate(optDate(json, USER_BIRTH_DATE, DATE_FORMAT));
		user.setSubscriptionDate(optDate(json, USER_SUBSCRIPTION_DATE, DATE_FORMAT));
		user.setPhotoHash(optString(json, USER_PHOTO_HASH));
		user.setHasPassword(json.optBoolean(USER_HAS_PASSWORD));
		user.setSocialFeed(json.optBoolean(USER_SOCIAL_FEED));
		user.setIsFacebookConnected(json.optBoolean(USER_FACEBOOK_CONNECTED));
		user.setSmsSubscribtion(json.optBoolean(USER_SMS_SUBSCRIPTION));
		user.setVerified(json.optBoolean(USER_VERIFIED));
		user.setShouldSubscribe(json.optBoolean(USER_SHOULD_SUBSCRIBE));
		user.setNeedToAcceptTermsConditions(json.optBoolean(USER_NEED_TO_ACCEPT_TERMS));
		user.setDetectedMSISDN(optString(json, USER_DETECTED_MSISDN));
		user.setAuthToken(optString(json, USER_AUTH_TOKEN));
		// A nested package goes through parsePremiumPackage, so its own required fields must be
		// present: the bundle, and that bundle's id and paymentType.
		if (!json.isNull(USER_PREMIUM_PACKAGE)) {
			user.setPremiumPackage(parsePremiumPackage(json.getJSONObject(USER_PREMIUM_PACKAGE)));
		}
		return user;
	}

	/**
	 * The profile fields a user may change: name, mobile number, birth date, social feed and SMS
	 * subscription.
	 */
	public static JSONObject formUserUpdateProfileJson(User user) throws JSONException {
		JSONObject json = new JSONObject();
		// orNull keeps the key with JSON null, since JSONObject.put with a null value removes the
		// key instead.
		json.put(USER_NAME, orNull(user.getName()));
		json.put(USER_MOBILE, orNull(user.getMobileNumber()));
		// Formatted with the same yyyy-MM-dd pattern the parser reads, so a date survives a round
		// trip.
		json.put(USER_BIRTH_DATE, user.getBirthDate() != null ? dateFormat(DATE_FORMAT).format(user.getBirthDate())
				: JSONObject.NULL);
		// The booleans are always sent, so the server always receives both flags.
		json.put(USER_SOCIAL_FEED, user.getSocialFeed());
		json.put(USER_SMS_SUBSCRIPTION, user.isSmsSubscribtion());
		return json;
	}

	public static JSONObject constructJSONObjectFacebook(String facebookAccessToken) throws JSONException {
		JSONObject json = new JSONObject();
		// Put without orNull, so a null token leaves accessToken out of the body.
		json.put(ACCESS_TOKEN, facebookAccessToken);
		return json;
	}

	public static JSONObject formUserSetPassword(String userAccessToken, String password) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(ACCESS_TOKEN, orNull(userAccessToken));
		json.put(NEW_PASSWORD, orNull(password));
		return json;
	}

	public static JSONObject formUserChangePassword(String oldPassword, String newPassword) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(OLD_PASSWORD, orNull(oldPassword));
		json.put(NEW_PASSWORD, orNull(newPassword));
		return json;
	}

	// Bundles and billing

	public static ArrayList<PremiumBundle> getPremiumBundlesList(String response) throws JSONException {
		// Parses the raw answer text itself; the bundles array is required.
		JSONArray bundlesJson = new JSONObject(response).getJSONArray(BUNDLES);
		ArrayList<PremiumBundle> bundles = new ArrayList<PremiumBundle>();
		for (int i = 0; i < bundlesJson.length(); i++) {
			bundles.add(parsePremiumBundle(bundlesJson.getJSONObject(i)));
		}
		return bundles;
	}

	/**
	 * The bundle list as model.Bundle.
	 */
	public static List<Bundle> parseAllBundlesResponse(JSONObject json) throws JSONException {
		JSONArray bundlesJson = json.getJSONArray(BUNDLES);
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (int i = 0; i < bundlesJson.length(); i++) {
			// The generic overload fills a new model Bundle, so both bundle lists follow one set
			// of field rules.
			bundles.add(parsePremiumBundle(bundlesJson.getJSONObject(i), new Bundle()));
		}
		return bundles;
	}

	private static PremiumBundle parsePremiumBundle(JSONObject json) throws JSONException {
		return parsePremiumBundle(json, new PremiumBundle());
	}

	/**
	 * Fills the given bundle in place and returns it, so a subclass such as Bundle comes back with
	 * its own type.
	 */
	private static <B extends PremiumBundle> B parsePremiumBundle(JSONObject json, B bundle) throws JSONException {
		// id is required and read as a long.
		bundle.setId(json.getLong(BUNDLE_ID));
		bundle.setName(optString(json, BUNDLE_NAME));
		bundle.setDescription(optString(json, BUNDLE_DESCRIPTION));
		// A missing or non-numeric price reads as 0.
		bundle.setBundlePrice(json.optDouble(BUNDLE_PRICE, 0));
		bundle.setCurrency(json.optInt(BUNDLE_CURRENCY));
		bundle.setBundleValidity(json.optInt(BUNDLE_VALIDITY));
		bundle.setNumDownload(json.optInt(BUNDLE_NUM_DOWNLOAD));
		bundle.setNumStream(json.optInt(BUNDLE_NUM_STREAM));
		bundle.setClientProductID(optString(json, BUNDLE_CLIENT_PRODUCT_ID));
		// paymentType is required. The renewal below is optional, but when present it must name a
		// BundleRenewalEnum.
		bundle.setPaymentType(PremiumBundle.PaymentType.valueOf(json.getString(BUNDLE_PAYMENT_TYPE)));
		if (!json.isNull(BUNDLE_RENEWAL)) {
			bundle.setBundleRenewal(BundleRenewalEnum.valueOf(json.getString(BUNDLE_RENEWAL)));
		}
		// Without a payment object, payment keeps what a new bundle holds; the PIN operations
		// check it for null before reading payment.id.
		if (!json.isNull(BUNDLE_PAYMENT)) {
			JSONObject paymentJson = json.getJSONObject(BUNDLE_PAYMENT);
			bundle.payment = new PremiumBundle.Payment();
			bundle.payment.id = optString(paymentJson, PAYMENT_ID);
			bundle.payment.transactionId = optString(paymentJson, PAYMENT_TRANSACTION_ID);
			bundle.payment.smsCode = optString(paymentJson, PAYMENT_SMS_CODE);
			bundle.payment.smsPortalPhoneNumber = optString(paymentJson, PAYMENT_SMS_PORTAL_PHONE_NUMBER);
		}
		// Never null, since a missing array gives an empty list.
		bundle.langProperties = parseLangProperties(json.optJSONArray(BUNDLE_LANG_PROPERTIES));
		return bundle;
	}

	public static PremiumPackage parsePremiumPackage(JSONObject json) throws JSONException, ParseException {
		PremiumPackage premiumPackage = new PremiumPackage();
		// bundle is required, and the package fails to parse without it.
		premiumPackage.setBundle(parsePremiumBundle(json.getJSONObject(PACKAGE_BUNDLE)));
		// endDate uses the date-and-time pattern, whose Z takes a numeric zone offset such as
		// +0100; the field may be missing.
		premiumPackage.setEndDate(optDate(json, PACKAGE_END_DATE, DATE_TIME_FORMAT));
		premiumPackage.setNumDownload(json.optInt(PACKAGE_NUM_DOWNLOAD));
		premiumPackage.setDeactivated(json.optBoolean(PACKAGE_DEACTIVATED));
		return premiumPackage;
	}

	/** The body of a free bundle assignment (only logged: the id goes in the query). */
	public static JSONObject getAssignBundleBody(String bundleID) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(BODY_ASSIGN_BUNDLE_ID, bundleID);
		return json;
	}

	/** The body that confirms a Google Play purchase of a bundle. */
	public static JSONObject buyBundle(long bundleId, String productId, Purchase purchase) throws JSONException {
		// Combines the bundle's id and product id with the order id and token of the Google Play
		// purchase.
		JSONObject json = new JSONObject();
		json.put(BODY_BUNDLE_ID, bundleId);
		json.put(BODY_PRODUCT_ID, productId);
		json.put(BODY_ORDER_ID, purchase.getOrderId());
		json.put(BODY_PURCHASE_TOKEN, purchase.getToken());
		return json;
	}

	public static JSONObject getSongStreamBody(Content content) throws JSONException {
		JSONObject json = new JSONObject();
		// Only the content code is sent; a null code leaves the key out of the body.
		json.put(BODY_CONTENT_CODE, content.getCode());
		return json;
	}

	/** The same body as a stream check's. */
	public static JSONObject getSongDownloadBody(Content content) throws JSONException {
		// Delegates, so any change to the stream body changes the download body too.
		return getSongStreamBody(content);
	}

	// Ads

	public static List<MazAdsBaseWindowDTO> parseMazAdsBaseWindowDTOList(JSONArray json) throws JSONException {
		List<MazAdsBaseWindowDTO> windows = new ArrayList<MazAdsBaseWindowDTO>();
		for (int i = 0; i < json.length(); i++) {
			MazAdsBaseWindowDTO window = new MazAdsBaseWindowDTO();
			parseWindow(json.getJSONObject(i), window);
			windows.add(window);
		}
		return windows;
	}

	public static List<MazAdsExtendedWindowDTO> parseMazAdsExtendedWindowDTOList(JSONArray json) throws JSONException {
		List<MazAdsExtendedWindowDTO> windows = new ArrayList<MazAdsExtendedWindowDTO>();
		for (int i = 0; i < json.length(); i++) {
			MazAdsExtendedWindowDTO window = new MazAdsExtendedWindowDTO();
			parseWindow(json.getJSONObject(i), window);
			// Extended windows add a required id and a position that reads as 0 when missing; the
			// base list reads neither.
			window.setId(json.getJSONObject(i).getLong(WINDOW_ID));
			window.setPosition(json.getJSONObject(i).optInt(WINDOW_POSITION));
			windows.add(window);
		}
		return windows;
	}

	private static void parseWindow(JSONObject json, MazAdsBaseWindowDTO window) throws JSONException {
		// screen is required and must be the name of a MazAdApplicableScreensEnum; rotation and
		// delay read as false and 0 when missing.
		window.setScreen(MazAdApplicableScreensEnum.valueOf(json.getString(WINDOW_SCREEN)));
		window.setAdRotating(json.optBoolean(WINDOW_AD_ROTATING));
		window.setDelayTime(json.optLong(WINDOW_DELAY_TIME));
	}

	public static List<MazAdDTO> parseMazAdDTOList(JSONArray json) throws JSONException {
		List<MazAdDTO> ads = new ArrayList<MazAdDTO>();
		for (int i = 0; i < json.length(); i++) {
			MazAdDTO ad = new MazAdDTO();
			// Both fields are optional strings, so an ad without them has a null checksum and
			// target.
			ad.setImageChecksum(optString(json.getJSONObject(i), AD_IMAGE_CHECKSUM));
			ad.setTarget(optString(json.getJSONObject(i), AD_TARGET));
			ads.add(ad);
		}
		return ads;
	}

	// Playlists, friends and the social feed

	/**
	 * Playlists with their entries' content codes; the contents are not loaded.
	 */
	public static List<Playlist> parsePlaylistList(JSONArray json) throws JSONException {
		List<Playlist> playlists = new ArrayList<Playlist>();
		for (int i = 0; i < json.length(); i++) {
			playlists.add(parsePlaylist(json.getJSONObject(i)));
		}
		return playlists;
	}

	public static Playlist parsePlaylist(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		// id is required; name may be null, and favorite reads as false when missing.
		playlist.setId(json.getString(PLAYLIST_ID));
		playlist.setName(optString(json, PLAYLIST_NAME));
		playlist.setUserFavorite(json.optBoolean(PLAYLIST_FAVORITE));
		// contentCodes is required, so a playlist with no songs must arrive as an empty array or
		// the parse throws. Each code becomes an entry, in array order.
		JSONArray codes = json.getJSONArray(PLAYLIST_CONTENT_CODES);
		for (int i = 0; i < codes.length(); i++) {
			PlaylistEntry entry = new PlaylistEntry();
			entry.setContentCode(codes.getString(i));
			playlist.getSongList().add(entry);
		}
		return playlist;
	}

	/** The body of a playlist update: its title and its songs in their new order. */
	public static JSONObject formUpdatePlaylistJson(String playlistId, String name, List<PlaylistEntry> entries)
			throws JSONException {
		JSONObject json = new JSONObject();
		// The id is put as it is, so a null id drops the key, while a null name is sent as JSON
		// null.
		json.put(PLAYLIST_ID, playlistId);
		json.put(PLAYLIST_NAME, orNull(name));
		JSONArray codes = new JSONArray();
		// Only the entries' codes are sent, in list order; a null list throws
		// NullPointerException.
		for (PlaylistEntry entry : entries) {
			codes.put(entry.getContentCode());
		}
		json.put(PLAYLIST_CONTENT_CODES, codes);
		return json;
	}

	public static List<Friend> parseFriendList(JSONArray json) throws JSONException {
		List<Friend> friends = new ArrayList<Friend>();
		for (int i = 0; i < json.length(); i++) {
			Friend friend = new Friend();
			// id is required; name is optional.
			friend.setId(json.getJSONObject(i).getString(FRIEND_ID));
			friend.setName(optString(json.getJSONObject(i), FRIEND_NAME));
			friends.add(friend);
		}
		return friends;
	}

	public static PaginationResult<SocialInfo> parseSocialInfoPage(JSONObject json) throws JSONException {
		JSONArray items = json.getJSONArray(ITEMS);
		// Only items is read; the page's other fields stay as a new PaginationResult holds them.
		PaginationResult<SocialInfo> page = new PaginationResult<SocialInfo>();
		for (int i = 0; i < items.length(); i++) {
			SocialInfo socialInfo = new SocialInfo();
			socialInfo.setFriendName(optString(items.getJSONObject(i), SOCIAL_FRIEND_NAME));
			socialInfo.setContentName(optString(items.getJSONObject(i), SOCIAL_CONTENT_NAME));
			page.getItems().add(socialInfo);
		}
		return page;
	}

	// Reading and writing fields

	/** The string of the field, or null when it is missing or null. */
	private static String optString(JSONObject json, String name) throws JSONException {
		return json.isNull(name) ? null : json.getString(name);
	}

	private static Date optDate(JSONObject json, String name, String format) throws JSONException, ParseException {
		// Null for a missing or null field; text that does not match the given pattern throws
		// ParseException.
		return json.isNull(name) ? null : dateFormat(format).parse(json.getString(name));
	}

	private static SimpleDateFormat dateFormat(String format) {
		// A new formatter is made on every call, because one SimpleDateFormat must not be used by
		// two threads at once. Locale.US keeps parsing independent of the device's default locale.
		return new SimpleDateFormat(format, Locale.US);
	}

	private static Object orNull(Object value) {
		// Turns null into JSONObject.NULL, so put keeps the key with an explicit null.
		return value != null ? value : JSONObject.NULL;
	}
}
