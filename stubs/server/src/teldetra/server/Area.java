/*
 * Part of the server replacement, the stand-in for the app's backend (see TeldetraServer): what
 * its areas share, a request and its answer with the headers the app checks.
 */
package teldetra.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One area of the backend (catalogue, auth, profile, playlists, billing, ads): the paths it
 * serves and its answers. Requests are answered one at a time, on the store's lock.
 *
 * The contract of the app's backend (TeldetraBaseOperation.ensureHTTPRequestSucceeded): every
 * maz-web and web/api answer names the server in Server-Name ("Teldetra..."); a success carries
 * Req-Status 1, a refusal an integer Error-Code and the message to show in Error-User-Msg. The
 * HTTP server itself adds the Date header (RFC 1123, which the app's "EEE, dd MMM yyyy HH:mm:ss
 * ZZZ" reads). The catalogue (rcsl) only needs HTTP 200 on success.
 */
abstract class Area implements HttpHandler {

	static final String SERVER_NAME = "Teldetra server replacement";

	/** The header the app sends its session token in (Consts.addControlFieldHeaders). */
	static final String HEADER_AUTH_TOKEN = "Auth-Token";
	/** The header the app sends its language in ("en", "ar", ...). */
	static final String HEADER_LANGUAGE = "App-Lang";

	/** Error-Code of a request whose session token is missing or unknown. */
	static final int ERROR_NOT_SIGNED_IN = 401;
	/** Error-Code of a request the server refuses for what it asks. */
	static final int ERROR_REFUSED = 400;
	/** Error-Code of a request for something that is not there. */
	static final int ERROR_NOT_FOUND = 404;

	protected final Store store;

	Area(Store store) {
		this.store = store;
	}

	/** The path prefixes this area serves. */
	abstract String[] contexts();

	/** The answer to a request; a Refusal is answered as a refusal. */
	abstract Answer answer(Request request) throws IOException, JSONException;

	@Override
	public final void handle(HttpExchange exchange) throws IOException {
		Answer answer;
		try {
			Request request = new Request(exchange);
			synchronized (store) {
				answer = answer(request);
			}
		} catch (Refusal refusal) {
			answer = Answer.refused(refusal.errorCode, refusal.getMessage());
		} catch (RuntimeException | JSONException e) {
			e.printStackTrace();
			answer = Answer.refused(ERROR_REFUSED, "The request could not be read.");
		}
		exchange.getResponseHeaders().putAll(answer.headers);
		if (answer.contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", answer.contentType);
		}
		exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
		if (answer.body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(answer.body);
			out.close();
		}
		exchange.close();
	}

	/** The signed-in account of the request; refuses a request without a known session token. */
	Store.Account signedIn(Request request) {
		Store.Account account = store.sessionAccount(request.header(HEADER_AUTH_TOKEN));
		if (account == null) {
			throw new Refusal(ERROR_NOT_SIGNED_IN, "Please sign in again.");
		}
		return account;
	}

	/** A request: method, path, query parameters, headers and body. */
	static final class Request {
		final String method;
		final String path;
		final Map<String, String> query = new HashMap<String, String>();
		final byte[] body;
		private final HttpExchange exchange;

		Request(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getPath();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			if (rawQuery != null) {
				for (String pair : rawQuery.split("&")) {
					int equals = pair.indexOf('=');
					if (equals > 0) {
						query.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
					}
				}
			}
			body = readAll(exchange.getRequestBody());
		}

		String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		String param(String name) {
			return query.get(name);
		}

		/** A query parameter that must be there and not empty. */
		String requiredParam(String name) {
			String value = query.get(name);
			if (value == null || value.length() == 0 || value.equals("null")) {
				throw new Refusal(ERROR_REFUSED, "The request lacks its " + name + ".");
			}
			return value;
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/** The body as a JSON object (empty for no body). */
		JSONObject json() throws JSONException {
			return text().trim().length() == 0 ? new JSONObject() : new JSONObject(text());
		}

		private static String decode(String text) throws UnsupportedEncodingException {
			return URLDecoder.decode(text, "UTF-8");
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			in.close();
			return bytes.toByteArray();
		}
	}

	/** An answer: HTTP status, headers, content type and body. */
	static final class Answer {
		final int status;
		final Map<String, List<String>> headers = new HashMap<String, List<String>>();
		final String contentType;
		final byte[] body;

		Answer(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		private Answer header(String name, String value) {
			headers.put(name, Collections.singletonList(value));
			return this;
		}

		/** A success of the backend with a JSON body (a JSONObject, a JSONArray, or a string). */
		static Answer ok(Object json) {
			return text(json instanceof String ? JSONObject.quote((String) json) : json.toString(), "application/json; charset=UTF-8");
		}

		/** A success of the backend with a plain text body. */
		static Answer text(String text, String contentType) {
			return new Answer(200, contentType, text.getBytes(StandardCharsets.UTF_8))
					.header("Server-Name", SERVER_NAME).header("Req-Status", "1");
		}

		/** A refusal of the backend. */
		static Answer refused(int errorCode, String message) {
			int status = errorCode == ERROR_NOT_SIGNED_IN || errorCode == ERROR_NOT_FOUND ? errorCode : 400;
			return new Answer(status, "text/plain; charset=UTF-8", message.getBytes(StandardCharsets.UTF_8))
					.header("Server-Name", SERVER_NAME).header("Error-Code", String.valueOf(errorCode))
					.header("Error-User-Msg", message);
		}

		/** A plain HTTP answer (catalogue, media, files): no backend headers. */
		static Answer plain(int status, String contentType, byte[] body) {
			return new Answer(status, contentType, body);
		}
	}

	/** Thrown to refuse a request with an error code and the message to show. */
	static final class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int errorCode;

		Refusal(int errorCode, String message) {
			super(message);
			this.errorCode = errorCode;
		}
	}
}
