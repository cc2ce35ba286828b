/*
 * Part of the server replacement, the stand-in for the app's backend (see TeldetraServer): its JSON
 * reader and writer.
 */
package teldetra.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes JSON with the standard library only: an object is a Map (keys in their
 * order), an array a List, a number a Long or a Double, and true, false and null are Boolean
 * and null.
 */
final class Json {

	private final String text;
	private int at;

	private Json(String text) {
		this.text = text;
	}

	static Object parse(String text) {
		Json json = new Json(text);
		Object value = json.value();
		json.skipSpace();
		if (json.at != text.length()) {
			throw json.error("text after the value");
		}
		return value;
	}

	/** The object the text holds, or an empty one for an empty text. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> parseObject(String text) {
		if (text == null || text.trim().length() == 0) {
			return new LinkedHashMap<String, Object>();
		}
		Object value = parse(text);
		if (!(value instanceof Map)) {
			throw new IllegalArgumentException("not a JSON object: " + text);
		}
		return (Map<String, Object>) value;
	}

	static String write(Object value) {
		StringBuilder out = new StringBuilder();
		write(value, out);
		return out.toString();
	}

	private static void write(Object value, StringBuilder out) {
		if (value == null) {
			out.append("null");
		} else if (value instanceof String) {
			writeString((String) value, out);
		} else if (value instanceof Map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (!first) {
					out.append(',');
				}
				first = false;
				writeString(String.valueOf(entry.getKey()), out);
				out.append(':');
				write(entry.getValue(), out);
			}
			out.append('}');
		} else if (value instanceof List) {
			out.append('[');
			boolean first = true;
			for (Object item : (List<?>) value) {
				if (!first) {
					out.append(',');
				}
				first = false;
				write(item, out);
			}
			out.append(']');
		} else {
			// Number or Boolean
			out.append(value);
		}
	}

	private static void writeString(String value, StringBuilder out) {
		out.append('"');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '"':
				out.append("\\\"");
				break;
			case '\\':
				out.append("\\\\");
				break;
			case '\n':
				out.append("\\n");
				break;
			case '\r':
				out.append("\\r");
				break;
			case '\t':
				out.append("\\t");
				break;
			default:
				if (c < 0x20) {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
		}
		out.append('"');
	}

	private Object value() {
		skipSpace();
		if (at >= text.length()) {
			throw error("value expected");
		}
		char c = text.charAt(at);
		if (c == '{') {
			return object();
		} else if (c == '[') {
			return array();
		} else if (c == '"') {
			return string();
		} else if (text.startsWith("true", at)) {
			at += 4;
			return Boolean.TRUE;
		} else if (text.startsWith("false", at)) {
			at += 5;
			return Boolean.FALSE;
		} else if (text.startsWith("null", at)) {
			at += 4;
			return null;
		}
		return number();
	}

	private Map<String, Object> object() {
		Map<String, Object> object = new LinkedHashMap<String, Object>();
		at++;
		skipSpace();
		if (text.charAt(at) == '}') {
			at++;
			return object;
		}
		while (true) {
			skipSpace();
			String key = string();
			skipSpace();
			expect(':');
			object.put(key, value());
			skipSpace();
			if (text.charAt(at) == ',') {
				at++;
			} else {
				expect('}');
				return object;
			}
		}
	}

	private List<Object> array() {
		List<Object> array = new ArrayList<Object>();
		at++;
		skipSpace();
		if (text.charAt(at) == ']') {
			at++;
			return array;
		}
		while (true) {
			array.add(value());
			skipSpace();
			if (text.charAt(at) == ',') {
				at++;
			} else {
				expect(']');
				return array;
			}
		}
	}

	private String string() {
		expect('"');
		StringBuilder out = new StringBuilder();
		while (true) {
			char c = text.charAt(at++);
			if (c == '"') {
				return out.toString();
			}
			if (c != '\\') {
				out.append(c);
				continue;
			}
			char escaped = text.charAt(at++);
			switch (escaped) {
			case 'n':
				out.append('\n');
				break;
			case 'r':
				out.append('\r');
				break;
			case 't':
				out.append('\t');
				break;
			case 'b':
				out.append('\b');
				break;
			case 'f':
				out.append('\f');
				break;
			case 'u':
				out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
				at += 4;
				break;
			default:
				out.append(escaped);
			}
		}
	}

	private Number number() {
		int start = at;
		while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
			at++;
		}
		String number = text.substring(start, at);
		if (number.length() == 0) {
			throw error("unexpected character");
		}
		if (number.indexOf('.') >= 0 || number.indexOf('e') >= 0 || number.indexOf('E') >= 0) {
			return Double.valueOf(number);
		}
		return Long.valueOf(number);
	}

	private void expect(char c) {
		if (at >= text.length() || text.charAt(at) != c) {
			throw error("'" + c + "' expected");
		}
		at++;
	}

	private void skipSpace() {
		while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
			at++;
		}
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException("JSON: " + what + " at " + at);
	}
}
