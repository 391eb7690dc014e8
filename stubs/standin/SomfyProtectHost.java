/*
 * Stand-in host: the Somfy Protect API (accounts.somfy.com's OAuth 2 authorize page and token
 * endpoint, api.myfox.io's sites, devices, security level and camera snapshot requests) for one
 * home with a motion sensor, a door sensor and a camera; setting the security level keeps it.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class SomfyProtectHost extends OAuthHost {

	public static final String SITE = "st-home-1";
	public String securityLevel = "disarmed";
	private int task = 1;
	private final CameraHost camera = new CameraHost();

	public SomfyProtectHost() {
		super("standin-somfyprotect-client", "standin-somfyprotect-secret");
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String site = "/v3/site/" + SITE;
		if (answered(ex, "/oauth/oauth/v2/auth", "/oauth/oauth/v2/token", 401, "{\"error\":\"invalid_token\"}"))
			return;
		if (path.equals("/v3/site"))
			replyJson(ex, map("items", list(map("site_id", SITE, "label", "Home", "security_level", securityLevel))));
		else if (path.equals(site + "/device"))
			replyJson(ex, map("items", list(
					map("device_id", "dv-pir-1", "label", "Hall motion", "device_definition", map("type", "pir"),
							"status", map("battery_level", 90, "device_lost", false)),
					map("device_id", "dv-tag-1", "label", "Front door", "device_definition", map("type", "tag"),
							"status", map("battery_level", 65, "device_lost", false)),
					map("device_id", "dv-cam-1", "label", "Living room camera", "device_definition", map("type", "myfox_camera"),
							"status", map("device_lost", false)))));
		else if (path.equals(site + "/security") && ex.getRequestMethod().equals("PUT")) {
			securityLevel = (String) new ObjectMapper().readValue(body(ex), Map.class).get("status");
			replyJson(ex, map("task_id", "task-" + task++));
		} else if (path.equals(site + "/device/dv-cam-1/camera/snapshot"))
			reply(ex, 200, "image/jpeg", camera.frame());
		else
			reply(ex, 404, "application/json", "{\"error\":\"not_found\"}");
	}
}
