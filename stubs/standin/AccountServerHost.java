/*
 * Stand-in host: the account server (api/v1 of account.vendor.example, and of its beta twin
 * configdev.vendor.example), as HeimaApiClient calls it: sign-up, login, activation mail, the
 * user's app information, partner code activation and the configurations saved on the account.
 * Accounts, sessions and configurations are kept while it runs. A new account is active at once
 * (no mail is sent); a wrong password is refused; every account is a free one; every partner or
 * activation code is refused.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class AccountServerHost extends StandInHandler {

	private static final String API = "/api/v1";

	/** Accounts by email: login, password, app information, configurations by name. */
	private final Map<String, JSONObject> mAccounts = new LinkedHashMap<String, JSONObject>();
	private final Map<String, Map<String, JSONObject>> mConfigs = new LinkedHashMap<String, Map<String, JSONObject>>();
	/** Signed-in sessions: token → email. */
	private final Map<String, String> mTokens = new LinkedHashMap<String, String>();

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (!path.startsWith(API)) {
			reply(ex, 404, "application/json", "{\"message\":\"error.notFound\"}");
			return;
		}
		path = path.substring(API.length());
		Map<String, String> p = params(ex);
		try {
			if (path.equals("/auth/register")) {
				register(ex, p);
			} else if (path.equals("/auth/login")) {
				login(ex, p);
			} else if (path.equals("/auth/activation-mail")) {
				answer(ex, mAccounts.containsKey(p.get("email")) ? 200 : 404, new JSONObject());
			} else {
				String auth = ex.getRequestHeaders().getFirst("Authorization");
				String email = auth == null ? null : mTokens.get(auth.replace("Bearer ", ""));
				if (email == null) {
					answer(ex, 401, new JSONObject().put("message", "error.unauthorized"));
				} else {
					account(ex, path, email, p);
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void register(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
		String email = p.get("email");
		if (p.get("code_id") != null && p.get("code_id").length() > 0) {
			answer(ex, 403, new JSONObject().put("message", "error.invalidCodeID"));
		} else if (email == null || p.get("password") == null) {
			answer(ex, 400, new JSONObject().put("message", "error.missingFields"));
		} else if (mAccounts.containsKey(email)) {
			answer(ex, 200, new JSONObject().put("message", "error.emailExists"));
		} else {
			mAccounts.put(email, new JSONObject().put("email", email).put("login", p.get("login"))
					.put("password", p.get("password")).put("locale", p.get("locale")));
			mConfigs.put(email, new LinkedHashMap<String, JSONObject>());
			answer(ex, 200, new JSONObject().put("token", newToken(email)).put("user", user(email)));
		}
	}

	private void login(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
		JSONObject account = mAccounts.get(p.get("email"));
		if (account == null || !account.getString("password").equals(p.get("password"))) {
			answer(ex, 401, new JSONObject().put("message", "error.wrongCredentials"));
		} else {
			answer(ex, 200, new JSONObject().put("token", newToken(p.get("email"))).put("user", user(p.get("email"))));
		}
	}

	private void account(HttpExchange ex, String path, String email, Map<String, String> p) throws IOException, JSONException {
		Map<String, JSONObject> configs = mConfigs.get(email);
		if (path.equals("/user/mobileAppInfos")) {
			JSONObject infos = new JSONObject();
			for (Map.Entry<String, String> e : p.entrySet()) {
				infos.put(e.getKey(), e.getValue());
			}
			mAccounts.get(email).put("mobileAppInfos", infos);
			answer(ex, 200, user(email));
		} else if (path.equals("/codeID/activate")) {
			answer(ex, 403, new JSONObject().put("message", "error.invalidCodeID"));
		} else if (path.equals("/config/mobile/all")) {
			reply(ex, 200, "application/json", new JSONArray(configs.values()).toString());
		} else if (path.equals("/config/mobile/add")) {
			String name = p.get("name");
			if (configs.containsKey(name) && !"true".equals(p.get("override"))) {
				answer(ex, 403, new JSONObject().put("message", "already_exists"));
			} else {
				String now = now();
				JSONObject old = configs.get(name);
				JSONObject config = new JSONObject().put("_id", old != null ? old.getString("_id") : UUID.randomUUID().toString())
						.put("owned_by", email).put("name", name).put("data", p.get("data"))
						.put("created_at", old != null ? old.getString("created_at") : now).put("updated_at", now);
				configs.put(name, config);
				answer(ex, 200, config);
			}
		} else if (path.equals("/config/mobile/remove")) {
			answer(ex, configs.remove(p.get("name")) != null ? 200 : 404, new JSONObject());
		} else {
			answer(ex, 404, new JSONObject().put("message", "error.notFound"));
		}
	}

	/** The app information that the account's app sent last, or null. */
	public synchronized JSONObject getAppInfos(String email) {
		JSONObject account = mAccounts.get(email);
		return account == null ? null : account.optJSONObject("mobileAppInfos");
	}

	/** The user as the login answer gives it: a free, activated account. */
	private JSONObject user(String email) throws JSONException {
		JSONObject account = mAccounts.get(email);
		return new JSONObject().put("local", new JSONObject().put("email", email).put("login", account.optString("login"))
				.put("iss_token", UUID.randomUUID().toString()).put("activated", true)
				.put("proVersion", false).put("isAndroidSubscriber", false));
	}

	private String newToken(String email) {
		String token = UUID.randomUUID().toString();
		mTokens.put(token, email);
		return token;
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	private static void answer(HttpExchange ex, int status, JSONObject body) throws IOException {
		reply(ex, status, "application/json", body.toString());
	}
}
