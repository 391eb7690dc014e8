/*
 * Stand-in host: the Zipato cloud (my.zipato.com) for one account with one Zipabox: the sign-in of
 * its REST API (/zipato-web/rest/) and API v2 (/zipato-web/v2/): init gives a session and a nonce,
 * login checks sha1(nonce + sha1(password)), the box is selected; then the REST API's lights and
 * meters with their attributes' values, and the v2 API's attributes, whose values commands set.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ZipatoHost extends StandInHandler {

	public static final String USER = "home@example.com";
	public static final String PASSWORD = "zipa";
	static final String SERIAL = "ZB1234ABCD";
	/** Each attribute: uuid, endpoint name, attribute name, REST group, REST attribute id, value. */
	static final String[][] ATTRIBUTES = {{"a-lamp", "Living room lamp", "STATE", "lights", "11"},
			{"a-plug", "Kitchen plug", "STATE", "lights", "11"}, {"a-dim", "Bedroom light", "INTENSITY", "lights", "8"},
			{"a-temp", "Hall sensor", "TEMPERATURE", "meters", "1"}};
	public final Map<String, String> values = new HashMap<String, String>();
	/** Each session: its nonce until login, then "in", then "box" once the box is selected. */
	private final Map<String, String> sessions = new HashMap<String, String>();
	private int next = 1;

	public ZipatoHost() {
		values.put("a-lamp", "true");
		values.put("a-plug", "false");
		values.put("a-dim", "40");
		values.put("a-temp", "20.5");
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		boolean v2 = path.startsWith("/zipato-web/v2/");
		String rest = path.substring(path.indexOf('/', "/zipato-web/".length()) + 1);
		Map<String, String> p = params(ex);
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		// The session is found only when the Cookie header starts with JSESSIONID=, and all the
		// rest of the header is taken as the id, so a header that carries other cookies too is
		// refused here, where the service reads each cookie on its own.
		String sid = cookie != null && cookie.startsWith("JSESSIONID=") ? cookie.substring(11) : null;
		String state = sid == null ? null : sessions.get(sid);
		String boxes = v2 ? "box/" : "zipabox/";
		if (rest.equals("user/init")) {
			String id = "S" + next++;
			sessions.put(id, "nonce" + next++);
			replyJson(ex, map("success", true, "jsessionid", id, "nonce", sessions.get(id)));
		} else if (rest.equals("user/login") && state != null && state.startsWith("nonce")) {
			boolean ok = USER.equals(p.get("username")) && sha1(state + sha1(PASSWORD)).equals(p.get("token"));
			if (ok)
				sessions.put(sid, "in");
			replyJson(ex, map("success", ok));
		} else if (state == null || state.startsWith("nonce"))
			reply(ex, 401, "application/json", "{\"success\":false,\"error\":\"Not logged in\"}");
		else if (rest.equals(boxes + "list"))
			replyJson(ex, list(map("serial", SERIAL, "name", "Home")));
		else if (rest.equals(boxes + "select") && SERIAL.equals(p.get("serial"))) {
			sessions.put(sid, "box");
			replyJson(ex, map("serial", SERIAL, "name", "Home"));
		} else if (!state.equals("box"))
			reply(ex, 400, "application/json", "{\"success\":false,\"error\":\"No box selected\"}");
		else if (v2 && rest.equals("attributes/full")) {
			List<Object> res = new ArrayList<Object>();
			for (String[] a : ATTRIBUTES)
				res.add(map("uuid", a[0], "name", a[2], "definition", map("name", a[2]), "endpoint", map("uuid", "e-" + a[0], "name", a[1]),
						"value", map("value", values.get(a[0]))));
			replyJson(ex, res);
		} else if (v2 && rest.startsWith("attributes/") && rest.endsWith("/value") && ex.getRequestMethod().equals("PUT")) {
			values.put(rest.split("/")[1], String.valueOf(new ObjectMapper().readValue(body(ex), Map.class).get("value")));
			replyJson(ex, map("success", true));
		} else if (!v2 && (rest.equals("lights/") || rest.equals("meters/"))) {
			Map<String, Object> devices = new LinkedHashMap<String, Object>();
			for (String[] a : ATTRIBUTES)
				if (rest.equals(a[3] + "/"))
					devices.put(a[0], map("uuid", a[0], "name", a[1], "attributes", list(map("id", Integer.valueOf(a[4]), "name", a[2]))));
			replyJson(ex, new ArrayList<Object>(devices.values()));
		} else if (!v2 && rest.endsWith("/value") && values.containsKey(rest.split("/")[1])) {
			if (ex.getRequestMethod().equals("PUT")) {
				values.put(rest.split("/")[1], body(ex).trim());
				replyJson(ex, map("success", true));
			} else
				replyJson(ex, map("value", values.get(rest.split("/")[1])));
		} else
			reply(ex, 404, "application/json", "{\"success\":false,\"error\":\"Not found\"}");
	}

	static String sha1(String s) throws IOException {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8")))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
