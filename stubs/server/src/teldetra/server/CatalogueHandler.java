/*
 * Part of the server replacement, the stand-in for the app's backend (see TeldetraServer): the
 * configuration and the catalogue service.
 */
package teldetra.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
	Answer answer(Request request) {
		if (request.path.equals("/maz-web/api/config/v2/get")) {
			return Answer.ok(configuration);
		} else if (request.path.equals("/rcsl/lookup") && "CatList".equals(request.param("outputType"))) {
			List<Object> categories = new ArrayList<Object>();
			for (Map<String, Object> category : store.categories()) {
				Map<String, Object> sent = new LinkedHashMap<String, Object>(category);
				sent.remove(Store.CATEGORY_CONTENT_CODES);
				categories.add(sent);
			}
			return catalogueAnswer(categories);
		} else if (request.path.equals("/rcsl/RoboConDataExposer")) {
			Map<String, Object> category = store.category(request.param("catid"));
			if (category == null) {
				return notFound("No such category.");
			}
			// The contents asked for by code (comma-separated), or else the category's own.
			String contentIds = request.param("contentId");
			List<Object> codes = new ArrayList<Object>();
			if (contentIds != null) {
				for (String code : contentIds.split(",")) {
					codes.add(code);
				}
			} else {
				codes.addAll((List<?>) category.get(Store.CATEGORY_CONTENT_CODES));
			}
			List<Object> contents = new ArrayList<Object>();
			for (Object code : codes) {
				Map<String, Object> content = store.content((String) code);
				if (content != null) {
					contents.add(content);
				}
			}
			return catalogueAnswer(contents);
		}
		return notFound("No such catalogue request.");
	}

	private static Answer catalogueAnswer(List<Object> items) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put(ITEMS, items);
		return Answer.plain(200, "application/json; charset=UTF-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
	}

	private static Answer notFound(String message) {
		return Answer.plain(404, "text/plain; charset=UTF-8", message.getBytes(StandardCharsets.UTF_8));
	}
}
