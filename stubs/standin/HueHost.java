/*
 * Stand-in host: a Philips Hue bridge (127.0.0.1:8807) and its discovery service
 * (www.meethue.com/api/nupnp). POST /api makes a user once the bridge's link button has been
 * pressed (pressLinkButton(), as a user does on the bridge); GET /api/{user} gives the full state
 * (three lights, a temperature sensor, a scene); PUT /api/{user}/lights/{id}/state changes a light.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class HueHost extends StandInHandler {

	public static final String BRIDGE_ID = "001788fffe0a1b2c";
	private static final String USER = "standinhueuser0123456789";

	private boolean mLinkPressed;
	/** id, type, name, on, bri */
	private final Object[][] mLights = {
			{ "1", "Extended color light", "Hue lamp", false, 200 },
			{ "2", "Dimmable light", "Hall bulb", true, 120 },
			{ "3", "Color temperature light", "Desk lamp", false, 254 },
	};

	/** The user presses the bridge's link button. */
	public synchronized void pressLinkButton() {
		mLinkPressed = true;
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		if (path.equals("/api/nupnp")) {
			replyJson(ex, list(map("id", BRIDGE_ID, "internalipaddress", "127.0.0.1:8807", "name", "Hue Bridge")));
		} else if (path.equals("/api") && method.equals("POST")) {
			body(ex);
			if (mLinkPressed)
				replyJson(ex, list(map("success", map("username", USER))));
			else
				replyJson(ex, list(map("error", map("type", 101, "address", "", "description", "link button not pressed"))));
		} else if (path.equals("/api/" + USER)) {
			Map<String, Object> lights = new LinkedHashMap<String, Object>();
			for (Object[] l : mLights)
				lights.put((String) l[0], map("type", l[1], "name", l[2],
						"state", map("on", l[3], "bri", l[4], "hue", 8000, "sat", 120, "reachable", true)));
			replyJson(ex, map("lights", lights,
					"sensors", map("5", map("type", "ZLLTemperature", "name", "Hall sensor", "modelid", "SML001",
							"state", map("temperature", 2050))),
					"scenes", map("abc123", map("name", "Relax", "active", true))));
		} else if (path.startsWith("/api/" + USER + "/lights/") && path.endsWith("/state") && method.equals("PUT")) {
			String body = body(ex);
			String id = path.split("/")[4];
			for (Object[] l : mLights)
				if (l[0].equals(id)) {
					if (body.matches("(?s).*\"on\"\\s*:\\s*true.*"))
						l[3] = true;
					else if (body.matches("(?s).*\"on\"\\s*:\\s*false.*"))
						l[3] = false;
				}
			replyJson(ex, list(map("success", map("/lights/" + id + "/state/on", true))));
		} else if (path.startsWith("/api/" + USER + "/groups/") && method.equals("PUT")) {
			body(ex);
			replyJson(ex, list(map("success", map(path, true))));
		} else
			replyJson(ex, list(map("error", map("type", 1, "description", "unauthorized user"))));
	}

	/** Whether a light is on. */
	public synchronized boolean isOn(String id) {
		for (Object[] l : mLights)
			if (l[0].equals(id))
				return (Boolean) l[3];
		return false;
	}
}
