/*
 * Stand-in for a Z-Way controller's ZAutomation API (HTTP, JSON, /ZAutomation/api/v1/): POST
 * login ("admin" / "zway-pass") gives a session id, sent back in the ZWAYSession header; GET
 * status, GET devices, GET devices/ID/command/on|off|exact?level=N. A plug, a dimmer, a
 * temperature sensor and a scene (it switches the plug off); it keeps their levels.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public class ZWayHost extends StandInHandler {

	private static final String BASE = "/ZAutomation/api/v1/";
	private final String mSid = UUID.randomUUID().toString();
	private String mPlug = "on";
	private int mDimmer = 40;

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.equals(BASE + "login")) {
				JSONObject req = new JSONObject(body(ex));
				if ("admin".equals(req.optString("login")) && "zway-pass".equals(req.optString("password")))
					reply(ex, 200, "application/json", "{\"data\":{\"sid\":\"" + mSid + "\"},\"code\":200,\"message\":\"200 OK\"}");
				else
					reply(ex, 401, "application/json", "{\"data\":null,\"code\":401,\"message\":\"401 Unauthorized\",\"error\":\"Wrong login\"}");
				return;
			}
		} catch (JSONException e) {
			reply(ex, 400, "application/json", "{\"code\":400,\"error\":\"bad request\"}");
			return;
		}
		// The session is taken only from the ZWAYSession header, where the controller also accepts
		// it as a cookie of that name.
		if (!mSid.equals(ex.getRequestHeaders().getFirst("ZWAYSession"))) {
			reply(ex, 401, "application/json", "{\"data\":null,\"code\":401,\"message\":\"401 Unauthorized\"}");
			return;
		}
		if (path.equals(BASE + "devices")) {
			reply(ex, 200, "application/json", "{\"code\":200,\"data\":{\"devices\":["
					+ device("ZWayVDev_zway_2-0-37", "switchBinary", "Plug", "\"" + mPlug + "\"", "") + ","
					+ device("ZWayVDev_zway_3-0-38", "switchMultilevel", "Ceiling", String.valueOf(mDimmer), "") + ","
					+ device("ZWayVDev_zway_4-0-49-1", "sensorMultilevel", "Temperature", "21.3", ",\"scaleTitle\":\"°C\"") + ","
					+ device("LightScene_12", "toggleButton", "Movie", "\"on\"", "") + "]}}");
			return;
		}
		String[] p = path.substring(BASE.length()).split("/");
		Map<String, String> q = params(ex);
		boolean ok = p.length == 4 && p[0].equals("devices") && p[2].equals("command");
		if (ok && p[1].equals("ZWayVDev_zway_2-0-37") && (p[3].equals("on") || p[3].equals("off")))
			mPlug = p[3];
		else if (ok && p[1].equals("ZWayVDev_zway_3-0-38") && (p[3].equals("on") || p[3].equals("off")))
			mDimmer = p[3].equals("on") ? 99 : 0;
		else if (ok && p[1].equals("ZWayVDev_zway_3-0-38") && p[3].equals("exact") && q.containsKey("level"))
			mDimmer = Integer.parseInt(q.get("level"));
		else if (ok && p[1].equals("LightScene_12") && p[3].equals("on"))
			mPlug = "off";
		else {
			reply(ex, 404, "application/json", "{\"code\":404,\"error\":\"not found\"}");
			return;
		}
		reply(ex, 200, "application/json", "{\"code\":200,\"data\":null,\"message\":\"200 OK\"}");
	}

	private static String device(String id, String type, String title, String level, String more) {
		return "{\"id\":\"" + id + "\",\"deviceType\":\"" + type + "\",\"permanently_hidden\":false,\"metrics\":{\"title\":\"" + title
				+ "\",\"level\":" + level + more + "}}";
	}
}
