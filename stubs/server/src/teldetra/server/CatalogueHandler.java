/*
 * Part of the server replacement, the stand-in for the app's backend (see TeldetraServer): the
 * configuration and the catalogue service.
 */
package teldetra.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The configuration (data/config.json, premium service on) and the catalogue service (rcsl):
 * the category list, a category's contents, and contents by code (data/catalogue.json).
 */
final class CatalogueHandler extends Area {

	/** The list of a catalogue answer (categories or contents). */
	static final String ITEMS = "items";

	private final Object configuration;

	CatalogueHandler(Store store) throws IOException {
		super(store);
		configuration = store.read("config.json");
	}

	@Override
	String[] contexts() {
		return new String[] { "/maz-web/api/config/", "/rcsl/" };
	}

	@Override
	Answer answer(Request request) throws JSONException {
		if (request.path.equals("/maz-web/api/config/v2/get")) {
			return Answer.ok(configuration);
		} else if (request.path.equals("/rcsl/lookup") && "CatList".equals(request.param("outputType"))) {
			JSONArray categories = new JSONArray();
			for (int i = 0; i < store.categories().length(); i++) {
				JSONObject sent = new JSONObject(store.categories().getJSONObject(i).toString());
				sent.remove(Store.CATEGORY_CONTENT_CODES);
				categories.put(sent);
			}
			return catalogueAnswer(categories);
		} else if (request.path.equals("/rcsl/RoboConDataExposer")) {
			JSONObject category = store.category(request.param("catid"));
			if (category == null) {
				return notFound("No such category.");
			}
			// The contents asked for by code (comma-separated), or else the category's own.
			String contentIds = request.param("contentId");
			JSONArray codes = contentIds != null ? new JSONArray(Arrays.asList(contentIds.split(",")))
					: category.getJSONArray(Store.CATEGORY_CONTENT_CODES);
			JSONArray contents = new JSONArray();
			for (int i = 0; i < codes.length(); i++) {
				JSONObject content = store.content(codes.getString(i));
				if (content != null) {
					contents.put(content);
				}
			}
			return catalogueAnswer(contents);
		}
		return notFound("No such catalogue request.");
	}

	private static Answer catalogueAnswer(JSONArray items) throws JSONException {
		String answer = new JSONObject().put(ITEMS, items).toString();
		return Answer.plain(200, "application/json; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
	}

	private static Answer notFound(String message) {
		return Answer.plain(404, "text/plain; charset=UTF-8", message.getBytes(StandardCharsets.UTF_8));
	}
}
