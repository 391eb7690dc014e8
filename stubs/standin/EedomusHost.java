/*
 * Stand-in host: the eedomus cloud (m.eedomus.com) and box (its local address, which the cloud
 * gives the wizard, is 127.0.0.1:8803). log_post.php logs in (user_login, of = MD5 of the password) and sets the session
 * cookie that the other pages need; json_panel_list.php lists the peripherals (a plug and two
 * temperature sensors), rooms and controllers, json/controller_select.php the box's serial,
 * json_last_values.php their values, output_exec.php sets a value, macro_exec.php runs one of a
 * peripheral's macros, which sets the peripherals that it names (the plug's "Switch off" turns it off).
 * Account "demo@example.com" / "demo".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EedomusHost extends StandInHandler {

	public static final String LOGIN = "demo@example.com";
	public static final String PASSWORD = "demo";
	public static final String SERIAL = "EED-77001";

	/** controller_module_id, room, name, module_id, sub_type, type, unit, value */
	private final Object[][] mPeriphs = {
			{ 1001, 2, "Living room plug", 3, "binary", "", "", "0" },
			{ 1002, 2, "Living room temperature", 2, "analog", "temperature", "\u00b0C", "20.5" },
			{ 1003, 3, "Garden temperature", 2, "analog", "temperature", "\u00b0C", "8.0" },
	};
	/** macro_id, controller_module_id of its peripheral, name, then each peripheral that it sets and the value */
	private final Object[][] mMacros = { { 501, 1001, "Switch off", 1001, "0" } };
	private final Set<String> mSessions = new HashSet<String>();

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex);
		if (path.equals("/log_post.php")) {
			if (LOGIN.equals(q.get("user_login")) && md5(PASSWORD).equals(q.get("of"))) {
				String session = "s" + (mSessions.size() + 1);
				mSessions.add(session);
				ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; path=/");
				replyJson(ex, map("success", "true"));
			} else
				replyJson(ex, map("success", "false"));
			return;
		}
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie == null || !mSessions.contains(cookie.replaceAll(".*PHPSESSID=([^;]*).*", "$1"))) {
			replyJson(ex, map("is_connected", 0));
			return;
		}
		if (path.equals("/json_panel_list.php")) {
			List<Object> periphs = new ArrayList<Object>();
			for (Object[] p : mPeriphs) {
				List<Object> macros = new ArrayList<Object>();
				for (Object[] m : mMacros)
					if (m[1].equals(p[0]))
						macros.add(list(m[0], m[2]));
				periphs.add(map("controller_module_id", p[0], "room_id", p[1], "custom_name", p[2], "module_name", p[2],
						"module_id", p[3], "sub_type", p[4], "type", p[5], "value_unit", p[6], "last_value", p[7],
						"last_value_change", "2026-12-16 10:00:00", "active", 1, "hidden", 0, "controller_id", 77,
						"value_type", p[4], "utilisation_id", 0, "value_list", "binary".equals(p[4])
								? list(list("0", "Off"), list("100", "On")) : list(),
						"macro_list", macros, "alias", "", "params", ""));
			}
			replyJson(ex, map("periphs", periphs, "rooms", list(list(2, "Living room"), list(3, "Garden")),
					"controllers", list(list(77, "eedomus box"))));
		} else if (path.equals("/json/controller_select.php"))
			replyJson(ex, map("serial", SERIAL, "local_ip", "127.0.0.1:8803"));
		else if (path.equals("/json_last_values.php")) {
			List<Object> values = new ArrayList<Object>();
			for (Object[] p : mPeriphs)
				values.add(list(p[0], p[7], "2026-12-16 10:00:00"));
			replyJson(ex, values);
		} else if (path.equals("/output_exec.php")) {
			Object[] p = periph(q.get("controller_module_id"));
			if (p != null)
				p[7] = q.get("last_action");
			replyJson(ex, map("success", p == null ? "0" : "1"));
		} else if (path.equals("/macro_exec.php")) {
			Object[] macro = null;
			for (Object[] m : mMacros)
				if (String.valueOf(m[0]).equals(q.get("macro_id")) && String.valueOf(m[1]).equals(q.get("controller_module_id")))
					macro = m;
			for (int i = 3; macro != null && i < macro.length; i += 2)
				periph(String.valueOf(macro[i]))[7] = macro[i + 1];
			replyJson(ex, map("success", macro == null ? "0" : "1"));
		} else
			reply(ex, 404, "text/plain", "not found");
	}

	/** The last value of a peripheral. */
	public synchronized String value(int id) {
		return (String) periph(String.valueOf(id))[7];
	}

	private Object[] periph(String id) {
		for (Object[] p : mPeriphs)
			if (String.valueOf(p[0]).equals(id))
				return p;
		return null;
	}

	private static String md5(String text) throws IOException {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
