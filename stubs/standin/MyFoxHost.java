/*
 * Stand-in host: the Myfox cloud. dev.myfox.me/oauth2/authorize shows a login form and, for the
 * right account, sends the browser back to the app's redirect_uri with a code;
 * www.dashboard.example/api/v1/oauthproxy2/myfox/token and api.myfox.me/oauth2/token give tokens
 * for a code or a refresh token to the build's client (HTTP Basic); api.myfox.me/v2 lists the
 * account's site and its devices (two sockets, a temperature sensor, a scenario "Leaving home"
 * that turns both sockets off and arms the alarm; the other kinds are empty), the security state,
 * and takes socket on/off, scenario play and security commands.
 * Account "demo@example.com" / "demo".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public class MyFoxHost extends StandInHandler {

	public static final String EMAIL = "demo@example.com";
	public static final String PASSWORD = "demo";
	public static final String CLIENT_ID = "standin-myfox-client";
	public static final String CLIENT_SECRET = "standin-myfox-secret";
	public static final String SITE = "4711";
	private static final String CODE = "myfox-code-1";
	private static final String ACCESS = "myfox-access-1";
	private static final String REFRESH = "myfox-refresh-1";

	/** deviceId, label, on */
	private final Object[][] mSockets = { { "101", "Lamp socket", false }, { "102", "Heater socket", true } };
	/** scenarioId, label, the commands that it runs (as their paths under the site) */
	private final Object[][] mScenarios = { { "301", "Leaving home",
			new String[] { "/device/101/socket/off", "/device/102/socket/off", "/security/set/armed" } } };
	private String mSecurity = "disarmed";

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex);
		if (path.equals("/oauth2/authorize"))
			authorize(ex, q);
		else if (path.equals("/api/v1/oauthproxy2/myfox/token") || path.equals("/oauth2/token")) {
			String basic = "Basic " + Base64.getEncoder().encodeToString((CLIENT_ID + ":" + CLIENT_SECRET).getBytes("UTF-8"));
			boolean client = basic.equals(ex.getRequestHeaders().getFirst("Authorization"));
			if (client && (CODE.equals(q.get("code")) || REFRESH.equals(q.get("refresh_token"))))
				replyJson(ex, map("access_token", ACCESS, "refresh_token", REFRESH, "expires_in", 3600, "token_type", "Bearer"));
			else
				reply(ex, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid code\"}");
		} else if (!ACCESS.equals(q.get("access_token")))
			reply(ex, 401, "application/json", "{\"error\":\"invalid_token\",\"error_description\":\"Invalid token\"}");
		else if (path.equals("/v2/client/site/items"))
			replyJson(ex, ok(map("items", list(map("siteId", SITE, "label", "Home")))));
		else if (path.startsWith("/v2/site/" + SITE + "/"))
			site(ex, path.substring(("/v2/site/" + SITE).length()));
		else
			reply(ex, 404, "text/plain", "not found");
	}

	/** The login page, and the login that sends the browser back to the app with a code. */
	private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
		if (ex.getRequestMethod().equals("POST") && EMAIL.equals(q.get("username")) && PASSWORD.equals(q.get("password"))) {
			ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "?code=" + CODE + "&state="
					+ URLEncoder.encode(q.get("state"), "UTF-8"));
			reply(ex, 302, "text/plain", "");
			return;
		}
		String error = ex.getRequestMethod().equals("POST") ? "<p class=\"error\">Wrong e-mail or password</p>" : "";
		reply(ex, 200, "text/html", "<html><body>" + error + "<form method=\"post\" action=\"/oauth2/authorize\">"
				+ "<input name=\"username\"/><input name=\"password\" type=\"password\"/>"
				+ "<input type=\"hidden\" name=\"client_id\" value=\"" + q.get("client_id") + "\"/>"
				+ "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + q.get("redirect_uri") + "\"/>"
				+ "<input type=\"hidden\" name=\"state\" value=\"" + q.get("state") + "\"/>"
				+ "<input type=\"submit\" value=\"Log in\"/></form></body></html>");
	}

	private void site(HttpExchange ex, String path) throws IOException {
		if (path.equals("/device/socket/items")) {
			List<Object> items = new ArrayList<Object>();
			for (Object[] s : mSockets)
				items.add(map("deviceId", s[0], "label", s[1]));
			replyJson(ex, ok(map("items", items)));
		} else if (path.equals("/device/data/temperature/items"))
			replyJson(ex, ok(map("items", list(map("deviceId", "201", "label", "Living room sensor", "lastTemperature", 20.5)))));
		else if (path.equals("/scenario/items")) {
			List<Object> items = new ArrayList<Object>();
			for (Object[] s : mScenarios)
				items.add(map("scenarioId", s[0], "label", s[1], "typeLabel", "onDemand"));
			replyJson(ex, ok(map("items", items)));
		} else if (path.endsWith("/items") || path.endsWith("/withthermostat"))
			replyJson(ex, ok(map("items", list())));
		else if (path.equals("/security"))
			replyJson(ex, ok(map("statusLabel", mSecurity)));
		else if (run(path))
			replyJson(ex, map("status", "OK"));
		else {
			for (Object[] s : mScenarios)
				if (path.equals("/scenario/" + s[0] + "/play")) {
					for (String command : (String[]) s[2])
						run(command);
					replyJson(ex, map("status", "OK"));
					return;
				}
			reply(ex, 404, "text/plain", "not found");
		}
	}

	/** Runs a security or socket command; false for another path. */
	private boolean run(String path) {
		if (path.startsWith("/security/set/"))
			mSecurity = path.substring("/security/set/".length());
		else if (path.matches("/device/\\d+/socket/(on|off)")) {
			for (Object[] s : mSockets)
				if (path.startsWith("/device/" + s[0] + "/"))
					s[2] = path.endsWith("/on");
		} else
			return false;
		return true;
	}

	private static Map<String, Object> ok(Object payload) {
		return map("status", "OK", "timestamp", System.currentTimeMillis() / 1000, "payload", payload);
	}

	/** Whether a socket is on. */
	public synchronized boolean isOn(String deviceId) {
		for (Object[] s : mSockets)
			if (s[0].equals(deviceId))
				return (Boolean) s[2];
		return false;
	}
}
