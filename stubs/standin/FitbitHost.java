/*
 * Stand-in host: the Fitbit Web API (www.fitbit.com's OAuth 2 authorize page, api.fitbit.com's
 * token endpoint and the profile, daily activity, weight, devices and time series requests) for
 * one user with a tracker and a scale; the day's steps go on between reads.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public class FitbitHost extends OAuthHost {

	public static final String CLIENT_ID = "standin-fitbit-client";
	public int steps = 5400;
	public double weight = 72.5;

	public FitbitHost() {
		super(CLIENT_ID, "standin-fitbit-secret");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/oauth2/revoke"))
			reply(ex, 200, "application/json", "{}");
		else if (answered(ex, "/oauth2/authorize", "/oauth2/token", 401, "{\"errors\":[{\"errorType\":\"expired_token\"}],\"success\":false}"))
			return;
		else if (path.equals("/1/user/-/profile.json"))
			replyJson(ex, map("user", map("encodedId", "2ABC3D", "displayName", "Alex")));
		else if (path.startsWith("/1/user/-/activities/date/")) {
			steps += 100;
			replyJson(ex, map("goals", map("caloriesOut", 2500, "distance", 8.05, "floors", 10, "steps", 10000),
					"summary", map("caloriesOut", 1800 + steps / 20, "floors", 6, "steps", steps,
							"distances", list(map("activity", "total", "distance", steps * 0.0007)))));
		} else if (path.startsWith("/1/user/-/body/log/weight/date/"))
			replyJson(ex, map("weight", list(map("date", "2026-12-01", "weight", weight + 0.8), map("date", "2026-12-15", "weight", weight))));
		else if (path.equals("/1/user/-/body/log/weight/goal.json"))
			replyJson(ex, map("goal", map("goalType", "LOSE", "startWeight", 75.0, "weight", 70.0)));
		else if (path.equals("/1/user/-/devices.json"))
			replyJson(ex, list(map("id", "1001", "type", "TRACKER", "deviceVersion", "Charge 5", "batteryLevel", 80),
					map("id", "1002", "type", "SCALE", "deviceVersion", "Aria", "batteryLevel", 40)));
		else if (path.matches("/1/user/-/(activities/\\w+|body/weight)/date/.*")) {
			String series = path.substring("/1/user/-/".length(), path.indexOf("/date/"));
			// Every series gives 8000 and the current step count, whatever its resource, where
			// Fitbit gives that resource's own values; the key, such as activities-steps, is built
			// from the path as Fitbit names it.
			replyJson(ex, map(series.replace('/', '-'), list(map("dateTime", "2026-12-14", "value", "8000"),
					map("dateTime", "2026-12-15", "value", String.valueOf(steps)))));
		}
		else
			reply(ex, 404, "application/json", "{\"errors\":[{\"errorType\":\"not_found\"}]}");
	}
}
