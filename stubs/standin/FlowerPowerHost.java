/*
 * Stand-in host: the Parrot Flower Power cloud (api-flower-power-pot.parrot.com): the password
 * sign-in of the app's client, the user's profile, the garden's plants and sensors (sync) and the
 * plants' last readings (garden locations status) and their samples, for one account with two plants; the soil
 * dries between reads.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FlowerPowerHost extends OAuthHost {

	public static final String USER = "gardener@example.com";
	public static final String PASSWORD = "green";
	public double moisture = 31.0;

	public FlowerPowerHost() {
		super("standin-flowerpower-client", "standin-flowerpower-secret");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = params(ex);
		if (path.equals("/user/v1/authenticate")) {
			boolean client = clientId.equals(p.get("client_id")) && clientSecret.equals(p.get("client_secret"));
			boolean user = "password".equals(p.get("grant_type")) && USER.equals(p.get("username")) && PASSWORD.equals(p.get("password"));
			if (client && user)
				replyJson(ex, issue());
			else
				reply(ex, 401, "application/json", "{\"error\":\"invalid_grant\"}");
		} else if (!authorized(ex))
			reply(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
		else if (path.equals("/user/v4/profile"))
			replyJson(ex, map("user_profile", map("username", "gardener", "email", USER)));
		else if (path.equals("/sensor_data/v3/sync"))
			replyJson(ex, map("locations", list(map("location_identifier", "loc1", "plant_nickname", "Basil", "sensor_serial", "A0143D"),
					map("location_identifier", "loc2", "plant_nickname", "Ficus", "sensor_serial", "A0187F")),
					"sensors", list(map("sensor_serial", "A0143D", "battery_level", map("level_percent", 76)),
							map("sensor_serial", "A0187F", "battery_level", map("level_percent", 52)))));
		else if (path.equals("/sensor_data/v4/garden_locations_status")) {
			// Only the first plant's soil dries, by 0.5 at each status read; all reading times
			// stay fixed, and the samples are the same for any location asked and follow the first
			// plant's moisture.
			moisture -= 0.5;
			List<Object> locations = new ArrayList<Object>();
			locations.add(status("loc1", 22.5, moisture, 12.3, "2026-12-16T07:40:00Z"));
			locations.add(status("loc2", 19.0, 45.0, 4.1, "2026-12-16T07:10:00Z"));
			replyJson(ex, map("locations", locations));
		} else if (path.startsWith("/sensor_data/v2/sample/location/"))
			replyJson(ex, map("samples", list(map("capture_datetime_utc", "2026-12-15T12:00:00Z", "air_temperature_celsius", 21.0,
					"vwc_percent", moisture + 2, "light", 10.5), map("capture_datetime_utc", "2026-12-15T18:00:00Z",
					"air_temperature_celsius", 20.0, "vwc_percent", moisture + 1, "light", 0.5))));
		else
			reply(ex, 404, "application/json", "{\"error\":\"not_found\"}");
	}

	private static Map<String, Object> status(String id, double air, double soil, double light, String at) {
		return map("location_identifier", id, "last_sample_utc", at,
				"air_temperature", map("gauge_values", map("current_value", air)),
				"soil_moisture", map("gauge_values", map("current_value", soil)),
				"light", map("gauge_values", map("current_value", light)));
	}
}
