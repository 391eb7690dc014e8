/*
 * Stand-in host: the Jawbone UP API (jawbone.com: the OAuth 2 authorize page and token endpoint,
 * the user, goals, moves and body events requests, and the membership that ends the app's access)
 * for one user with a band and a scale; the day's steps go on between reads.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public class JawboneHost extends OAuthHost {

	public int steps = 6200;
	public boolean member = true;

	public JawboneHost() {
		super("standin-jawbone-client", "standin-jawbone-secret");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String api = "/nudge/api/v.1.1/users/@me";
		if (answered(ex, "/auth/oauth2/auth", "/auth/oauth2/token", 401, "{\"meta\":{\"code\":401,\"error_type\":\"authentication_error\"}}"))
			return;
		if (path.equals(api))
			replyJson(ex, map("meta", map("code", 200), "data", map("xid", "Jb8xQ2", "first", "Alex", "last", "Martin")));
		else if (path.equals(api + "/goals"))
			replyJson(ex, map("meta", map("code", 200), "data", map("move_steps", 10000, "body_weight", 70.0)));
		else if (path.equals(api + "/moves")) {
			steps += 100;
			replyJson(ex, map("meta", map("code", 200), "data", map("items", list(map("xid", "mv1", "date", 20261216,
					"time_created", 1797379200, "details", map("steps", steps, "km", steps * 0.00075, "calories", steps * 0.05))))));
		} else if (path.equals(api + "/body_events"))
			replyJson(ex, map("meta", map("code", 200), "data", map("items", list(map("xid", "be1", "weight", 71.2)))));
		else if (path.equals(api + "/PartnerAppMembership") && ex.getRequestMethod().equals("DELETE")) {
			member = false;
			replyJson(ex, map("meta", map("code", 200)));
		} else
			replyJson(ex, map("meta", map("code", 404)));
	}
}
