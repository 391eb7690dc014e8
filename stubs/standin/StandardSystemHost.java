/*
 * Stand-in for a standard home automation server's HTTP API (JSON) under /api, with Basic auth
 * "iss" / "secret": /system, /rooms, /devices and /devices/ID/action/ACTION[/PARAM].
 * A switch, a dimmer, a shutter, a temperature sensor and a scene; actions change their params
 * (setStatus, setLevel, launchScene; a shutter's pulseShutter up/down moves it 10 % a second until
 * stopShutter or its end).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each request is checked against one fixed Basic credential. Then every shutter in the moving map
 * gets its level recomputed from the time since its pulse, clamped to 0..100, before the path
 * chooses the reply. Devices and their params are kept in insertion order, so the device list
 * comes out in the order the constructor added them. All of this state sits in three maps that
 * only the synchronized handler touches.
 */
public class StandardSystemHost extends StandInHandler {

	// device id, type, name, room, then its params as key=value pairs
	private final Map<String, String[]> mDevices = new LinkedHashMap<String, String[]>();
	private final Map<String, Map<String, String>> mParams = new LinkedHashMap<String, Map<String, String>>();
	// shutters on their way after a pulse: id, then direction (1 up, -1 down), level and time at the pulse
	private final Map<String, long[]> mMoving = new HashMap<String, long[]>();

	public StandardSystemHost() {
		device("sw1", "DevSwitch", "Kitchen light", "r1", "status", "1");
		device("dim1", "DevDimmer", "Living lamp", "r2", "status", "0", "level", "0");
		device("sh1", "DevShutter", "Living shutter", "r2", "level", "100");
		device("t1", "DevTemperature", "Living temperature", "r2", "value", "20.5");
		device("sc1", "DevScene", "Good night", "r1");
	}

	private void device(String id, String type, String name, String room, String... params) {
		mDevices.put(id, new String[]{type, name, room});
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (int i = 0; i < params.length; i += 2)
			p.put(params[i], params[i + 1]);
		mParams.put(id, p);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !new String(Base64.getDecoder().decode(auth.substring(6)), "UTF-8").equals("iss:secret")) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"iss\"");
			reply(ex, 401, "application/json", "{\"error\":\"unauthorized\"}");
			return;
		}
		for (Map.Entry<String, long[]> m : mMoving.entrySet()) {
			long[] v = m.getValue();
			long level = v[1] + v[0] * (System.currentTimeMillis() - v[2]) / 100;
			mParams.get(m.getKey()).put("level", String.valueOf(Math.max(0, Math.min(100, level))));
		}
		String path = ex.getRequestURI().getRawPath();
		if (path.equals("/api/system"))
			reply(ex, 200, "application/json", "{\"id\":\"home-1\",\"apiversion\":1}");
		else if (path.equals("/api/rooms"))
			reply(ex, 200, "application/json", "{\"rooms\":[{\"id\":\"r1\",\"name\":\"Kitchen\"},{\"id\":\"r2\",\"name\":\"Living room\"}]}");
		else if (path.equals("/api/devices"))
			reply(ex, 200, "application/json", devices());
		else if (path.startsWith("/api/devices/") && path.contains("/action/")) {
			String[] p = path.substring(13).split("/");
			String id = URLDecoder.decode(p[0], "UTF-8");
			boolean ok = mDevices.containsKey(id) && action(id, p[2], p.length > 3 ? URLDecoder.decode(p[3], "UTF-8") : null);
			reply(ex, 200, "application/json", "{\"success\":" + ok + "}");
		} else
			reply(ex, 404, "application/json", "{\"error\":\"not found\"}");
	}

	private boolean action(String id, String action, String arg) {
		Map<String, String> p = mParams.get(id);
		if (action.equals("setStatus") && p.containsKey("status"))
			p.put("status", arg);
		else if (action.equals("setLevel") && p.containsKey("level")) {
			p.put("level", arg);
			mMoving.remove(id);
			if (p.containsKey("status"))
				p.put("status", arg.equals("0") ? "0" : "1");
		} else if (action.equals("launchScene") && mDevices.get(id)[0].equals("DevScene"))
			mParams.get("sw1").put("status", "0");
		else if (action.equals("pulseShutter") && mDevices.get(id)[0].equals("DevShutter") && arg != null && arg.matches("up|down"))
			mMoving.put(id, new long[]{arg.equals("up") ? 1 : -1, Long.parseLong(p.get("level")), System.currentTimeMillis()});
		else if (action.equals("stopShutter") && mDevices.get(id)[0].equals("DevShutter"))
			mMoving.remove(id);
		else
			return false;
		return true;
	}

	private String devices() {
		StringBuilder sb = new StringBuilder("{\"devices\":[");
		for (Map.Entry<String, String[]> d : mDevices.entrySet()) {
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"id\":\"").append(d.getKey()).append("\",\"type\":\"")
					.append(d.getValue()[0]).append("\",\"name\":\"").append(d.getValue()[1]).append("\",\"room\":\"")
					.append(d.getValue()[2]).append("\",\"params\":[");
			String sep = "";
			for (Map.Entry<String, String> p : mParams.get(d.getKey()).entrySet()) {
				sb.append(sep).append("{\"key\":\"").append(p.getKey()).append("\",\"value\":\"").append(p.getValue()).append("\"}");
				sep = ",";
			}
			sb.append("]}");
		}
		return sb.append("]}").toString();
	}
}
