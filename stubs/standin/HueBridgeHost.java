/*
 * Stand-in for a Philips Hue bridge's REST API (HTTP, JSON): POST /api (pairing: gives the user
 * "hue-user" once the bridge's link button has been pressed, pressLinkButton(), else error 101),
 * GET /api/USER/lights and /api/USER/scenes, PUT /api/USER/lights/N/state and
 * /api/USER/groups/0/action {"scene": id}. A colour light, a dimmable light, a scene; it keeps
 * the lights' states.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

public class HueBridgeHost extends StandInHandler {

	private final JSONObject mLights;
	private final JSONObject mScenes;
	private boolean mLinkPressed;

	public HueBridgeHost() {
		try {
			mLights = new JSONObject("{\"1\":{\"name\":\"Sofa\",\"type\":\"Extended color light\",\"state\":{\"on\":true,\"bri\":254,"
					+ "\"hue\":0,\"sat\":254,\"reachable\":true}},\"2\":{\"name\":\"Hall\",\"type\":\"Dimmable light\","
					+ "\"state\":{\"on\":false,\"bri\":127,\"reachable\":true}}}");
			mScenes = new JSONObject("{\"Ab12\":{\"name\":\"Relax\",\"lights\":[\"1\",\"2\"],\"bri\":100}}");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The user presses the bridge's link button. */
	public synchronized void pressLinkButton() {
		mLinkPressed = true;
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		try {
			// The press never expires and the request body goes unread here, while a real bridge
			// pairs only within about 30 seconds of the press and requires a devicetype in the
			// body.
			if (path.equals("/api") && method.equals("POST") && !mLinkPressed)
				ok(ex, new JSONArray().put(new JSONObject().put("error", new JSONObject().put("type", 101).put("description", "link button not pressed"))));
			else if (path.equals("/api") && method.equals("POST"))
				ok(ex, new JSONArray().put(new JSONObject().put("success", new JSONObject().put("username", "hue-user"))));
			else if (!path.startsWith("/api/hue-user/"))
				ok(ex, new JSONArray().put(new JSONObject().put("error", new JSONObject().put("type", 1).put("description", "unauthorized user"))));
			else if (path.equals("/api/hue-user/lights"))
				ok(ex, mLights);
			else if (path.equals("/api/hue-user/scenes"))
				ok(ex, mScenes);
			else if (path.matches("/api/hue-user/lights/\\d+/state") && method.equals("PUT")) {
				JSONObject state = mLights.getJSONObject(path.split("/")[4]).getJSONObject("state");
				set(state, new JSONObject(body(ex)));
				// A real bridge lists one success per attribute set; an unknown light id here ends
				// in the invalid json error below instead of error type 3, resource not available.
				ok(ex, new JSONArray().put(new JSONObject().put("success", new JSONObject())));
			} else if (path.equals("/api/hue-user/groups/0/action") && method.equals("PUT")) {
				JSONObject scene = mScenes.getJSONObject(new JSONObject(body(ex)).getString("scene"));
				JSONArray lights = scene.getJSONArray("lights");
				for (int i = 0; i < lights.length(); i++)
					set(mLights.getJSONObject(lights.getString(i)).getJSONObject("state"),
							new JSONObject().put("on", true).put("bri", scene.getInt("bri")));
				ok(ex, new JSONArray().put(new JSONObject().put("success", new JSONObject())));
			} else
				reply(ex, 404, "application/json", "[]");
		} catch (JSONException e) {
			reply(ex, 400, "application/json", "[{\"error\":{\"type\":2,\"description\":\"body contains invalid json\"}}]");
		}
	}

	private static void set(JSONObject state, JSONObject changes) throws JSONException {
		Iterator<String> keys = changes.keys();
		while (keys.hasNext()) {
			String k = keys.next();
			if (state.has(k))
				state.put(k, changes.get(k));
		}
	}

	private static void ok(HttpExchange ex, Object json) throws IOException {
		reply(ex, 200, "application/json", json.toString());
	}
}
