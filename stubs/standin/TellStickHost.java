/*
 * Stand-in for a TellStick ZNet's local REST API (HTTP, JSON): PUT /api/token (request token and
 * the page to allow it), GET /api/authorize?token= (that page: the user allows access), GET
 * /api/token?token= (the access token once allowed), then with "Authorization: Bearer":
 * /api/devices/list, /api/device/turnOn|turnOff|dim, /api/sensors/list. A switch, a dimmer and
 * a temperature sensor; it keeps the devices' states.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class TellStickHost extends StandInHandler {

	/**
	 * Every PUT gets this same request token, whereas a TellStick ZNet issues a new one for each
	 * request.
	 */
	private static final String REQUEST = "5f1c0a8e9b7d4e2f";
	private static final String ACCESS = "eyJhbGciOiJIUzI1NiJ9.tellstick";
	private boolean mAllowed;
	private int mSwitch = 2;
	private int mDimmer = 16;
	private int mLevel = 128;

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = params(ex);
		if (path.equals("/api/token") && ex.getRequestMethod().equals("PUT"))
			reply(ex, 200, "application/json", "{\"authUrl\":\"http://127.0.0.1:" + ex.getLocalAddress().getPort()
					+ "/api/authorize?token=" + REQUEST + "\",\"token\":\"" + REQUEST + "\"}");
		else if (path.equals("/api/authorize") && REQUEST.equals(p.get("token"))) {
			// Opening this page grants access at once, whereas on a TellStick ZNet the user logs
			// in there and confirms the request first.
			mAllowed = true;
			reply(ex, 200, "text/html", "<html><body>Access allowed</body></html>");
		} else if (path.equals("/api/token"))
			reply(ex, 200, "application/json", mAllowed && REQUEST.equals(p.get("token"))
					? "{\"token\":\"" + ACCESS + "\",\"expires\":1893456000,\"allowRenew\":true}" : "{\"error\":\"User has not authorized the token\"}");
		else if (!("Bearer " + ACCESS).equals(ex.getRequestHeaders().getFirst("Authorization")))
			reply(ex, 401, "application/json", "{\"error\":\"Unauthorized\"}");
		else if (path.equals("/api/devices/list"))
			reply(ex, 200, "application/json", "{\"device\":[{\"id\":1,\"name\":\"Garden light\",\"state\":" + mSwitch
					+ ",\"statevalue\":\"\",\"methods\":3,\"type\":\"device\"},{\"id\":2,\"name\":\"Bedroom dimmer\",\"state\":" + mDimmer
					+ ",\"statevalue\":\"" + mLevel + "\",\"methods\":19,\"type\":\"device\"}]}");
		else if (path.equals("/api/sensors/list"))
			reply(ex, 200, "application/json", "{\"sensor\":[{\"id\":7,\"name\":\"Outdoor\",\"data\":[{\"name\":\"temp\",\"value\":\"4.5\","
					+ "\"scale\":0},{\"name\":\"humidity\",\"value\":\"80\",\"scale\":0}]}]}");
		else if (path.startsWith("/api/device/") && command(path.substring(12), p.get("id"), p.get("level")))
			reply(ex, 200, "application/json", "{\"status\":\"success\"}");
		else
			reply(ex, 200, "application/json", "{\"error\":\"Method not supported\"}");
	}

	private boolean command(String method, String id, String level) {
		if ("1".equals(id) && (method.equals("turnOn") || method.equals("turnOff")))
			mSwitch = method.equals("turnOn") ? 1 : 2;
		else if ("2".equals(id) && (method.equals("turnOn") || method.equals("turnOff")))
			mDimmer = method.equals("turnOn") ? 1 : 2;
		else if ("2".equals(id) && method.equals("dim") && level != null) {
			mDimmer = 16;
			mLevel = Integer.parseInt(level);
		} else
			return false;
		return true;
	}
}
