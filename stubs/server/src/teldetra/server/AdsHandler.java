/*
 * Part of the server replacement, the stand-in for the app's backend (see TeldetraServer): ad
 * windows and their ads.
 */
package teldetra.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

	private final List<Map<String, Object>> baseWindows;
	private final List<Map<String, Object>> extendedWindows;
	private final List<Map<String, Object>> ads;

	@SuppressWarnings("unchecked")
	AdsHandler(Store store) throws IOException {
		super(store);
		Map<String, Object> data = (Map<String, Object>) store.read("ads.json");
		baseWindows = (List<Map<String, Object>>) data.get(BASE_WINDOWS);
		extendedWindows = (List<Map<String, Object>>) data.get(EXTENDED_WINDOWS);
		ads = (List<Map<String, Object>>) data.get(ADS);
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
			List<Object> windowAds = new ArrayList<Object>();
			for (Map<String, Object> window : extendedWindows) {
				if (String.valueOf(window.get(WINDOW_ID)).equals(windowId) && screen.equals(window.get(WINDOW_SCREEN))) {
					for (Map<String, Object> ad : ads) {
						if (String.valueOf(ad.get(AD_WINDOW_ID)).equals(windowId)) {
							windowAds.add(ad);
						}
					}
				}
			}
			return Answer.ok(windowAds);
		}
		throw new Refusal(ERROR_NOT_FOUND, "No such request.");
	}
}
