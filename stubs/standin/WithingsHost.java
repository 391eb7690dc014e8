/*
 * Stand-in host: the Withings API (oauth.withings.com's OAuth 1.0a request token, authorize page
 * and access token; wbsapi.withings.net's user, body measures and daily activity) for one user
 * with a scale and an activity tracker. Every request must be signed (HMAC-SHA1, RFC 5849) by the
 * known consumer and, past the request token, with the token's secret.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WithingsHost extends StandInHandler {

	public static final String CONSUMER_KEY = "standin-withings-client";
	static final String CONSUMER_SECRET = "standin-withings-secret";
	static final String USER_ID = "8841";
	public int steps = 7300;
	/** Token secrets of the tokens given, by token; the callback of each request token. */
	private final Map<String, String> secrets = new HashMap<String, String>();
	private final Map<String, String> callbacks = new HashMap<String, String>();
	private final Map<String, String> verifiers = new HashMap<String, String>();
	private int next = 1;

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = oauthParams(ex);
		String token = p.get("oauth_token");
		// A known request token is redirected to its callback at once, with the verifier, where
		// the real authorize page first has the user sign in and grant access.
		if (path.equals("/account/authorize") && callbacks.containsKey(token)) {
			String verifier = "verifier-" + next++;
			verifiers.put(token, verifier);
			ex.getResponseHeaders().set("Location", callbacks.get(token) + "?userid=" + USER_ID + "&oauth_token=" + token
					+ "&oauth_verifier=" + verifier);
			reply(ex, 302, "text/html", "");
		} else if (!signed(ex, p))
			reply(ex, 401, "text/plain", "invalid signature");
		else if (path.equals("/account/request_token")) {
			String t = "request-" + next++;
			secrets.put(t, "secret-" + t);
			callbacks.put(t, p.get("oauth_callback"));
			reply(ex, 200, "text/plain", "oauth_token=" + t + "&oauth_token_secret=secret-" + t + "&oauth_callback_confirmed=true");
		} else if (path.equals("/account/access_token") && p.get("oauth_verifier") != null
				&& p.get("oauth_verifier").equals(verifiers.remove(token))) {
			callbacks.remove(token);
			String t = "access-" + next++;
			secrets.put(t, "secret-" + t);
			reply(ex, 200, "text/plain", "oauth_token=" + t + "&oauth_token_secret=secret-" + t + "&userid=" + USER_ID);
		} else if (token == null || !token.startsWith("access-") || !USER_ID.equals(p.get("userid")))
			replyJson(ex, map("status", 342));
		else if (path.equals("/user") && "getbyuserid".equals(p.get("action")))
			replyJson(ex, map("status", 0, "body", map("users", list(map("id", USER_ID, "firstname", "Alex", "lastname", "Martin")))));
		else if (path.equals("/measure") && "getmeas".equals(p.get("action")))
			replyJson(ex, map("status", 0, "body", map("measuregrps", list(
					map("grpid", 2, "date", 1797300000, "category", 1, "measures", list(map("value", 71900, "type", 1, "unit", -3))),
					map("grpid", 1, "date", 1797200000, "category", 1, "measures", list(map("value", 72400, "type", 1, "unit", -3),
							map("value", 66, "type", 11, "unit", 0)))))));
		else if (path.equals("/v2/measure") && "getactivity".equals(p.get("action"))) {
			// Each activity read adds 50 steps, and distance and calories are fixed multiples of
			// the steps (the first read gives 7350 steps, 5512.5 and 294.0), where the service
			// reports what the tracker recorded.
			steps += 50;
			replyJson(ex, map("status", 0, "body", map("date", p.get("date"), "steps", steps, "distance", steps * 0.75,
					"calories", steps * 0.04, "elevation", 12)));
		} else
			replyJson(ex, map("status", 2554));
	}

	/** The request's query and OAuth header parameters. */
	private static Map<String, String> oauthParams(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("OAuth ")) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
			while (m.find())
				p.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
		}
		return p;
	}

	/** The signature is the consumer's (and the token's, when there is one) over the request. */
	private boolean signed(HttpExchange ex, Map<String, String> p) throws IOException {
		String token = p.get("oauth_token");
		if (!CONSUMER_KEY.equals(p.get("oauth_consumer_key")) || p.get("oauth_signature") == null
				|| (token != null && !secrets.containsKey(token)))
			return false;
		Map<String, String> sorted = new TreeMap<String, String>();
		for (Map.Entry<String, String> e : p.entrySet())
			if (!e.getKey().equals("oauth_signature"))
				sorted.put(encode(e.getKey()), encode(e.getValue()));
		List<String> pairs = new ArrayList<String>();
		for (Map.Entry<String, String> e : sorted.entrySet())
			pairs.add(e.getKey() + "=" + e.getValue());
		String url = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host").toLowerCase()
				+ ex.getRequestURI().getPath();
		String base = ex.getRequestMethod() + "&" + encode(url) + "&" + encode(String.join("&", pairs));
		String key = encode(CONSUMER_SECRET) + "&" + (token == null ? "" : encode(secrets.get(token)));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			return java.util.Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8"))).equals(p.get("oauth_signature"));
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static String encode(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
