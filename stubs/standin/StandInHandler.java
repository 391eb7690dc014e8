/*
 * Stand-in host: what every stand-in handler needs to read a request and answer it.
 * A handler extends this, answers in handle(HttpExchange) and is named in StandIns.addAll().
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class StandInHandler implements HttpHandler {

	private static final ObjectMapper JSON = new ObjectMapper();

	/** The request's query parameters (and, for a form post, its body's), decoded. */
	public static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), map);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			parse(body(ex), map);
		return map;
	}

	static void parse(String query, Map<String, String> map) throws UnsupportedEncodingException {
		if (query == null || query.length() == 0)
			return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0)
				map.put(URLDecoder.decode(pair, "UTF-8"), "");
			else
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** The request's body as text (read once). */
	public static String body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toString("UTF-8");
	}

	/** Answers 200 with the JSON of maps, lists, strings and numbers. */
	public static void replyJson(HttpExchange ex, Object value) throws IOException {
		reply(ex, 200, "application/json", JSON.writeValueAsString(value));
	}

	/** A map of keys and values given in turn: map("id", 3, "name", "Lamp"). */
	public static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	/** A list of the items given. */
	public static List<Object> list(Object... items) {
		List<Object> list = new ArrayList<Object>();
		for (Object o : items)
			list.add(o);
		return list;
	}

	/** Answers with a status, a content type and a text body. */
	public static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
		reply(ex, status, type, text.getBytes("UTF-8"));
	}

	/** Answers with a status, a content type and a body. */
	public static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
