/*
 * Stand-in for the LIFX HTTP API (api.lifx.com/v1, "Authorization: Bearer lifx-token"): GET
 * lights/all, PUT lights/id:ID/state (power, brightness, color "hue:H saturation:S"), GET scenes,
 * PUT scenes/scene_id:UUID/activate. A colour bulb, a white bulb and a scene (both on at half
 * brightness); it keeps the bulbs' states.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class LifxHost extends StandInHandler {

	private final JSONArray mLights;

	public LifxHost() {
		try {
			mLights = new JSONArray("[{\"id\":\"d073d5000001\",\"label\":\"Porch\",\"power\":\"on\",\"brightness\":0.8,"
					+ "\"color\":{\"hue\":240,\"saturation\":1,\"kelvin\":3500},\"product\":{\"capabilities\":{\"has_color\":true}}},"
					+ "{\"id\":\"d073d5000002\",\"label\":\"Desk\",\"power\":\"off\",\"brightness\":0.25,"
					+ "\"color\":{\"hue\":0,\"saturation\":0,\"kelvin\":2700},\"product\":{\"capabilities\":{\"has_color\":false}}}]");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		if (!"Bearer lifx-token".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			reply(ex, 401, "application/json", "{\"error\":\"Invalid token\"}");
			return;
		}
		String path = ex.getRequestURI().getPath();
		try {
			if (path.equals("/v1/lights/all"))
				reply(ex, 200, "application/json", mLights.toString());
			else if (path.equals("/v1/scenes"))
				reply(ex, 200, "application/json", "[{\"uuid\":\"8d3c4a21\",\"name\":\"Evening\"}]");
			else if (path.equals("/v1/scenes/scene_id:8d3c4a21/activate") && ex.getRequestMethod().equals("PUT")) {
				for (int i = 0; i < mLights.length(); i++)
					mLights.getJSONObject(i).put("power", "on").put("brightness", 0.5);
				ok(ex, "8d3c4a21");
			} else if (path.startsWith("/v1/lights/id:") && path.endsWith("/state") && ex.getRequestMethod().equals("PUT")) {
				// Only an id: selector is served here, unlike LIFX, which also takes all, label:
				// and group: selectors.
				String id = path.substring(14, path.length() - 6);
				JSONObject state = new JSONObject(body(ex));
				for (int i = 0; i < mLights.length(); i++) {
					JSONObject l = mLights.getJSONObject(i);
					if (!l.getString("id").equals(id))
						continue;
					if (state.has("power"))
						l.put("power", state.getString("power"));
					if (state.has("brightness"))
						l.put("brightness", state.getDouble("brightness"));
					if (state.has("color")) {
						// Only the "hue:H saturation:S" form, in that order, is read: "hue:120
						// saturation:1" splits to hue, 120, saturation, 1. The LIFX API also takes
						// colour names, "#RRGGBB" and "kelvin:" strings, which this stub cannot
						// parse.
						String[] c = state.getString("color").split("[ :]");
						l.getJSONObject("color").put("hue", Double.parseDouble(c[1])).put("saturation", Double.parseDouble(c[3]));
					}
					ok(ex, id);
					return;
				}
				reply(ex, 404, "application/json", "{\"error\":\"Could not find id:" + id + "\"}");
			} else
				reply(ex, 404, "application/json", "{\"error\":\"Not found\"}");
		} catch (JSONException e) {
			reply(ex, 400, "application/json", "{\"error\":\"Bad request\"}");
		}
	}

	private static void ok(HttpExchange ex, String id) throws IOException {
		reply(ex, 207, "application/json", "{\"results\":[{\"id\":\"" + id + "\",\"status\":\"ok\"}]}");
	}
}
