/*
 * Stand-in host: a Fibaro Home Center 2 / Lite (type 127.0.0.1:8802, login admin / admin in its
 * wizard). Its JSON API under /api with HTTP Basic auth: devices (a switch, a dimmer, a
 * temperature sensor), rooms, scenes, users, settings/info, refreshStates; POSTs to
 * devices/{id}/action/turnOn|turnOff|setValue change a device's value ("true"/"false" for a switch,
 * "0".."99" for a dimmer), scenes/{id}/action/start runs the scene (all lights off).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public class Hc2Host extends StandInHandler {

	public static final String LOGIN = "admin";
	public static final String PASSWORD = "admin";
	public static final String SERIAL = "HC2-012345";

	/** id, room, name, type, baseType, value */
	private final Object[][] mDevices = {
			{ 10, 1, "Hall light", "com.fibaro.binarySwitch", "com.fibaro.actor", "false" },
			{ 11, 2, "Bedroom dimmer", "com.fibaro.multilevelSwitch", "com.fibaro.binarySwitch", "30" },
			{ 12, 1, "Hall temperature", "com.fibaro.temperatureSensor", "com.fibaro.multilevelSensor", "19.5" },
	};
	private long mTimestamp = 1000;

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String expected = "Basic " + Base64.getEncoder().encodeToString((LOGIN + ":" + PASSWORD).getBytes("UTF-8"));
		if (!expected.equals(auth)) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"fibaro\"");
			reply(ex, 401, "text/plain", "unauthorized");
			return;
		}
		String path = ex.getRequestURI().getPath();
		String[] parts = path.split("/");
		if (path.equals("/api/settings/info"))
			replyJson(ex, map("serialNumber", SERIAL, "softVersion", "4.120", "hcName", "Home Center"));
		else if (path.equals("/api/devices")) {
			List<Object> devices = new ArrayList<Object>();
			for (Object[] d : mDevices)
				devices.add(map("id", d[0], "roomID", d[1], "name", d[2], "type", d[3], "baseType", d[4], "enabled", true,
						"visible", true, "properties", map("value", d[5]),
						"actions", dimmer(d) ? map("turnOn", 0, "turnOff", 0, "setValue", 1)
								: map("turnOn", 0, "turnOff", 0)));
			replyJson(ex, devices);
		} else if (path.equals("/api/rooms"))
			replyJson(ex, list(map("id", 1, "name", "Hall"), map("id", 2, "name", "Bedroom")));
		else if (path.equals("/api/scenes"))
			replyJson(ex, list(map("id", 5, "name", "Good night", "roomID", 1, "enabled", true, "visible", true)));
		else if (path.equals("/api/users"))
			replyJson(ex, list(map("name", LOGIN, "useOptionalArmPin", false)));
		else if (path.equals("/api/refreshStates")) {
			List<Object> changes = new ArrayList<Object>();
			for (Object[] d : mDevices)
				changes.add(map("id", d[0], "value", d[5]));
			// Every device's value comes back at once whatever last is asked, not only the changes
			// after it as on the real controller.
			replyJson(ex, map("timestamp", mTimestamp, "last", mTimestamp, "changes", changes));
		} else if (parts.length == 6 && parts[2].equals("devices") && parts[4].equals("action")) {
			String body = body(ex);
			Object[] d = device(parts[3]);
			if (d != null && parts[5].equals("turnOn"))
				d[5] = dimmer(d) ? "99" : "true";
			else if (d != null && parts[5].equals("turnOff"))
				d[5] = dimmer(d) ? "0" : "false";
			else if (d != null && parts[5].equals("setValue"))
				d[5] = body.replaceAll("[^0-9]", "");
			mTimestamp++;
			replyJson(ex, map("result", map("result", d == null ? 0 : 1)));
		} else if (parts.length == 6 && parts[2].equals("scenes") && parts[5].equals("start")) {
			// Any scene id turns every switch and dimmer off, unlike the real controller, which
			// runs that scene's own actions.
			for (Object[] d : mDevices)
				if (!"com.fibaro.temperatureSensor".equals(d[3]))
					d[5] = dimmer(d) ? "0" : "false";
			mTimestamp++;
			reply(ex, 202, "text/plain", "");
		} else
			reply(ex, 404, "text/plain", "not found");
	}

	/** The value of a device. */
	public synchronized String value(int id) {
		return (String) device(String.valueOf(id))[5];
	}

	private static boolean dimmer(Object[] d) {
		return "com.fibaro.multilevelSwitch".equals(d[3]);
	}

	private Object[] device(String id) {
		for (Object[] d : mDevices)
			if (String.valueOf(d[0]).equals(id))
				return d;
		return null;
	}
}
