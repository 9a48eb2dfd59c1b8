// Part of the stand-in servers (see StandInServer): a minimal JSON writer and reader, since org.json
// exists only inside Android. Objects are Obj (a LinkedHashMap), arrays Lists, numbers Long or Double.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	/** A JSON object, with getters that read any value as text or as a number (NaN when it is none). */
	@SuppressWarnings("serial")
	static final class Obj extends LinkedHashMap<String, Object> {
		String str(String key) {
			Object v = get(key);
			return v == null ? "" : String.valueOf(v);
		}

		double num(String key) {
			try {
				return Double.parseDouble(str(key).trim());
			} catch (RuntimeException e) {
				return Double.NaN;
			}
		}
	}

	static Obj obj(Object... keysAndValues) {
		Obj m = new Obj();
		for (int k = 0; k + 1 < keysAndValues.length; k += 2) {
			m.put((String) keysAndValues[k], keysAndValues[k + 1]);
		}
		return m;
	}

	static List<Object> arr(Object... values) {
		List<Object> l = new ArrayList<Object>();
		for (Object v : values) {
			l.add(v);
		}
		return l;
	}

	static String write(Object o) {
		StringBuilder sb = new StringBuilder();
		write(sb, o);
		return sb.toString();
	}

	// Characters outside ASCII are written as u-escapes, so any reader that takes bytes as chars works.
	private static void write(StringBuilder sb, Object o) {
		if (o == null || o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else if (o instanceof Map || o instanceof Collection) {
			boolean map = o instanceof Map;
			sb.append(map ? '{' : '[');
			int n = 0;
			for (Object e : map ? ((Map<?, ?>) o).entrySet() : (Collection<?>) o) {
				if (n++ > 0) sb.append(',');
				if (map) {
					write(sb, String.valueOf(((Map.Entry<?, ?>) e).getKey()));
					sb.append(':');
					e = ((Map.Entry<?, ?>) e).getValue();
				}
				write(sb, e);
			}
			sb.append(map ? '}' : ']');
		} else {
			String str = o.toString();
			sb.append('"');
			for (char c : str.toCharArray()) {
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c < 32 || c > 126) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		}
	}

	/** Reads one JSON value; malformed text throws a RuntimeException. */
	static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.skip();
		if (p.i != text.length()) throw new IllegalArgumentException("bad JSON: " + text);
		return v;
	}

	private void skip() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
	}

	private Object value() {
		skip();
		char c = s.charAt(i);
		if (c == '{' || c == '[') {
			Obj m = new Obj();
			List<Object> l = new ArrayList<Object>();
			i++;
			skip();
			while (s.charAt(i) != (c == '{' ? '}' : ']')) {
				Object v = value();
				skip();
				if (c == '[') l.add(v);
				else if (s.charAt(i++) == ':') m.put((String) v, value());
				else throw new IllegalArgumentException("bad JSON: " + s);
				skip();
				// Commas are optional and a trailing comma is accepted, so text that strict JSON
				// rejects, such as [1 2,], parses here as [1, 2].
				if (s.charAt(i) == ',') i++;
				skip();
			}
			i++;
			return c == '{' ? m : l;
		}
		if (c == '"') {
			StringBuilder sb = new StringBuilder();
			for (char d; (d = s.charAt(++i)) != '"';) {
				if (d == '\\') {
					d = s.charAt(++i);
					if (d == 'u') {
						d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
						i += 4;
					} else if ("bfnrt".indexOf(d) >= 0) {
						d = "\b\f\n\r\t".charAt("bfnrt".indexOf(d));
					}
				}
				sb.append(d);
			}
			i++;
			return sb.toString();
		}
		int start = i;
		while (i < s.length() && "+-.0123456789Eaeflnrstu".indexOf(s.charAt(i)) >= 0) i++;
		String w = s.substring(start, i);
		if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
		// Double.valueOf also takes forms that strict JSON rejects, such as +1, 1. or 1f, while a
		// misspelled word such as tru throws NumberFormatException.
		return w.equals("null") ? null : w.matches("-?\\d{1,18}") ? (Object) Long.valueOf(w) : Double.valueOf(w);
	}
}
