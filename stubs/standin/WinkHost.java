/*
 * Stand-in host: the Wink API (api.wink.com: the OAuth 2 authorize page and token endpoint, the
 * user, the account's devices with their last readings and the desired state that commands set)
 * for a light bulb, a switch, a lock and two sensor pods; a desired state becomes the reading.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class WinkHost extends OAuthHost {

	/** Each device's last reading, by "<path plural>/<object id>". */
	public final Map<String, Map<String, Object>> readings = new LinkedHashMap<String, Map<String, Object>>();

	public WinkHost() {
		super("standin-wink-client", "standin-wink-secret");
		readings.put("light_bulbs/101", map("connection", true, "powered", true, "brightness", 0.6));
		readings.put("binary_switches/202", map("connection", true, "powered", false));
		readings.put("locks/303", map("connection", true, "locked", true, "battery", 0.8));
		readings.put("sensor_pods/404", map("connection", true, "temperature", 21.5, "battery", 0.9));
		readings.put("sensor_pods/405", map("connection", true, "opened", false, "battery", 0.7));
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (answered(ex, "/oauth2/authorize", "/oauth2/token", 401, "{\"data\":{},\"errors\":[\"Unauthorized\"]}"))
			return;
		if (path.equals("/users/me"))
			replyJson(ex, map("data", map("user_id", "27001", "first_name", "Alex", "email", "home@example.com")));
		else if (path.equals("/users/me/wink_devices"))
			replyJson(ex, map("data", list(device("light_bulb", "101", "Porch light"), device("binary_switch", "202", "Coffee maker"),
					device("lock", "303", "Front door lock"), device("sensor_pod", "404", "Hall sensor"),
					device("sensor_pod", "405", "Back door"))));
		else if (path.endsWith("/desired_state") && readings.containsKey(path.substring(1, path.length() - "/desired_state".length()))) {
			Map<String, Object> reading = readings.get(path.substring(1, path.length() - "/desired_state".length()));
			@SuppressWarnings("unchecked")
			Map<String, Object> desired = (Map<String, Object>) new ObjectMapper().readValue(body(ex), Map.class).get("desired_state");
			reading.putAll(desired);
			replyJson(ex, map("data", map("desired_state", desired, "last_reading", reading)));
		} else
			reply(ex, 404, "application/json", "{\"data\":null,\"errors\":[\"Not found\"]}");
	}

	private Map<String, Object> device(String type, String id, String name) {
		String plural = type.endsWith("h") ? type + "es" : type + "s";
		return map("object_type", type, "object_id", id, "name", name, "last_reading", readings.get(plural + "/" + id));
	}
}
