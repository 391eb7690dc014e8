/*
 * Stand-in host: a Philips Hue bridge (127.0.0.1:8807) and its discovery service
 * (www.meethue.com/api/nupnp). POST /api makes a user once the bridge's link button has been
 * pressed (pressLinkButton(), as a user does on the bridge); GET /api/{user} gives the full state
 * (three lights, a temperature sensor, a scene with the light states it sets);
 * PUT /api/{user}/lights/{id}/state sets a light's on, bri, hue and sat; PUT
 * /api/{user}/groups/0/action sets them on every light (group 0: all lights), or with "scene"
 * recalls that scene's light states.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class HueHost extends StandInHandler {

	public static final String BRIDGE_ID = "001788fffe0a1b2c";
	private static final String USER = "standinhueuser0123456789";
	private static final ObjectMapper JSON = new ObjectMapper();

	private boolean mLinkPressed;
	/** id: type, name, state */
	private final Map<String, Object> mLights = map(
			"1", light("Extended color light", "Hue lamp", false, 200),
			"2", light("Dimmable light", "Hall bulb", true, 120),
			"3", light("Color temperature light", "Desk lamp", false, 254));
	/** id: name, lights, the state that a recall gives each of them */
	private final Map<String, Object> mScenes = map("abc123", map("name", "Relax", "active", true,
			"lights", list("1", "3"), "lightstates", map("1", map("on", true, "bri", 100, "hue", 8000, "sat", 120),
					"3", map("on", true, "bri", 254))));

	private static Map<String, Object> light(String type, String name, boolean on, int bri) {
		return map("type", type, "name", name, "state", map("on", on, "bri", bri, "hue", 8000, "sat", 120, "reachable", true));
	}

	/** The user presses the bridge's link button. */
	public synchronized void pressLinkButton() {
		mLinkPressed = true;
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		String[] parts = path.split("/");
		if (path.equals("/api/nupnp")) {
			replyJson(ex, list(map("id", BRIDGE_ID, "internalipaddress", "127.0.0.1:8807", "name", "Hue Bridge")));
		} else if (path.equals("/api") && method.equals("POST")) {
			body(ex);
			if (mLinkPressed)
				replyJson(ex, list(map("success", map("username", USER))));
			else
				replyJson(ex, list(map("error", map("type", 101, "address", "", "description", "link button not pressed"))));
		} else if (path.equals("/api/" + USER)) {
			replyJson(ex, map("lights", mLights,
					"sensors", map("5", map("type", "ZLLTemperature", "name", "Hall sensor", "modelid", "SML001",
							"state", map("temperature", 2050))),
					"scenes", mScenes));
		} else if (path.matches("/api/" + USER + "/lights/[^/]+/state") && method.equals("PUT")
				&& mLights.containsKey(parts[4])) {
			Map<String, Object> change = JSON.readValue(body(ex), Map.class);
			set(parts[4], change);
			replyJson(ex, success("/lights/" + parts[4] + "/state/", change));
		} else if (path.equals("/api/" + USER + "/groups/0/action") && method.equals("PUT")) {
			Map<String, Object> action = JSON.readValue(body(ex), Map.class);
			Map<String, Object> scene = (Map<String, Object>) mScenes.get(action.get("scene"));
			if (action.containsKey("scene") && scene == null) {
				replyJson(ex, list(map("error", map("type", 7, "address", "/groups/0/action/scene",
						"description", "invalid value, " + action.get("scene") + ", for parameter, scene"))));
				return;
			}
			if (scene != null)
				for (Map.Entry<String, Object> e : ((Map<String, Object>) scene.get("lightstates")).entrySet())
					set(e.getKey(), (Map<String, Object>) e.getValue());
			for (String id : mLights.keySet())
				set(id, action);
			replyJson(ex, success("/groups/0/action/", action));
		} else if (path.startsWith("/api/" + USER + "/")) {
			replyJson(ex, list(map("error", map("type", 3, "address", path.substring(5 + USER.length()),
					"description", "resource, " + path.substring(5 + USER.length()) + ", not available"))));
		} else
			replyJson(ex, list(map("error", map("type", 1, "description", "unauthorized user"))));
	}

	/** Sets on, bri, hue and sat of a light's state where the change gives them. */
	@SuppressWarnings("unchecked")
	private void set(String id, Map<String, Object> change) {
		Map<String, Object> state = (Map<String, Object>) ((Map<String, Object>) mLights.get(id)).get("state");
		for (String key : new String[] { "on", "bri", "hue", "sat" })
			if (change.containsKey(key))
				state.put(key, change.get(key));
	}

	private static List<Object> success(String address, Map<String, Object> change) {
		List<Object> done = list();
		for (Map.Entry<String, Object> e : change.entrySet())
			done.add(map("success", map(address + e.getKey(), e.getValue())));
		return done;
	}

	/** Whether a light is on. */
	@SuppressWarnings("unchecked")
	public synchronized boolean isOn(String id) {
		return (Boolean) ((Map<String, Object>) ((Map<String, Object>) mLights.get(id)).get("state")).get("on");
	}
}
