/*
 * Stand-in host: the Nest API (home.nest.com's OAuth 2 authorize page, api.home.nest.com's token
 * endpoint, developer-api.nest.com's REST read of all data, the thermostat writes and the camera's snapshot) for one home
 * with two thermostats, a smoke and CO alarm and a camera; a written target or mode is kept.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class NestHost extends OAuthHost {

	public double livingTarget = 20.5;
	public String livingMode = "heat";
	private final CameraHost camera = new CameraHost();

	public NestHost() {
		super("standin-nest-client", "standin-nest-secret");
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (answered(ex, "/login/oauth2", "/oauth2/access_token", 401, "{\"error\":\"unauthorized\"}"))
			return;
		if (path.equals("/"))
			replyJson(ex, map("structures", map("st1", map("structure_id", "st1", "name", "Home", "away", "home")),
					"devices", map("thermostats", map(
							"th1", thermostat("th1", "Living room", 19.5, livingTarget, livingMode, 45),
							"th2", thermostat("th2", "Bedroom", 17.0, 16.0, "eco", 50)),
							"smoke_co_alarms", map("sm1", map("device_id", "sm1", "name", "Hallway",
									"smoke_alarm_state", "ok", "co_alarm_state", "ok", "battery_health", "ok")),
							"cameras", map("cam1", map("device_id", "cam1", "name", "Garden camera", "is_streaming", true,
									"snapshot_url", "https://developer-api.nest.com/snapshot/cam1",
									"web_url", "https://home.nest.com/cameras/cam1")))));
		else if (path.equals("/snapshot/cam1"))
			reply(ex, 200, "image/jpeg", camera.frame());
		else if (path.equals("/devices/thermostats/th1") && ex.getRequestMethod().equals("PUT")) {
			Map<?, ?> req = new ObjectMapper().readValue(body(ex), Map.class);
			// Any target and mode are stored as sent, with no check. The Nest API refused a target
			// change in eco or heat-cool mode and rejected targets out of range.
			if (req.get("target_temperature_c") != null)
				livingTarget = ((Number) req.get("target_temperature_c")).doubleValue();
			if (req.get("hvac_mode") != null)
				livingMode = (String) req.get("hvac_mode");
			replyJson(ex, req);
		} else
			reply(ex, 404, "application/json", "{\"error\":\"not found\"}");
	}

	private static Map<String, Object> thermostat(String id, String name, double temp, double target, String mode, int humidity) {
		return map("device_id", id, "name", name, "ambient_temperature_c", temp, "target_temperature_c", target,
				"hvac_mode", mode, "humidity", humidity, "is_online", true, "temperature_scale", "C");
	}
}
