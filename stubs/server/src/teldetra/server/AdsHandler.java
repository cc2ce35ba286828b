/*
 * Part of the server replacement, the stand-in for the app's backend (see TeldetraServer): ad
 * windows and their ads.
 */
package teldetra.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Ad windows and their ads (data/ads.json).
 */
final class AdsHandler extends Area {

	// Fields of data/ads.json.
	private static final String BASE_WINDOWS = "baseWindows";
	private static final String EXTENDED_WINDOWS = "extendedWindows";
	private static final String ADS = "ads";
	/** The window an ad shows in (the server's own field). */
	private static final String AD_WINDOW_ID = "windowId";
	// Fields of a window.
	private static final String WINDOW_ID = "id";
	private static final String WINDOW_SCREEN = "screen";

	private final JSONArray baseWindows;
	private final JSONArray extendedWindows;
	private final JSONArray ads;

	AdsHandler(Store store) throws IOException {
		super(store);
		JSONObject data = (JSONObject) store.read("ads.json");
		baseWindows = data.optJSONArray(BASE_WINDOWS);
		extendedWindows = data.optJSONArray(EXTENDED_WINDOWS);
		ads = data.optJSONArray(ADS);
	}

	@Override
	String[] contexts() {
		return new String[] { "/maz-web/api/ads/" };
	}

	@Override
	Answer answer(Request request) {
		if (request.path.equals("/maz-web/api/ads/window/base/getAll")) {
			return Answer.ok(baseWindows);
		} else if (request.path.equals("/maz-web/api/ads/window/extended/getAll")) {
			return Answer.ok(extendedWindows);
		} else if (request.path.equals("/maz-web/api/ads/get")) {
			String windowId = request.requiredParam("windowId");
			String screen = request.requiredParam("screen");
			JSONArray windowAds = new JSONArray();
			for (int w = 0; w < extendedWindows.length(); w++) {
				JSONObject window = extendedWindows.optJSONObject(w);
				if (window.optString(WINDOW_ID).equals(windowId) && screen.equals(window.opt(WINDOW_SCREEN))) {
					for (int a = 0; a < ads.length(); a++) {
						if (ads.optJSONObject(a).optString(AD_WINDOW_ID).equals(windowId)) {
							windowAds.put(ads.optJSONObject(a));
						}
					}
				}
			}
			return Answer.ok(windowAds);
		}
		throw new Refusal(ERROR_NOT_FOUND, "No such request.");
	}
}
