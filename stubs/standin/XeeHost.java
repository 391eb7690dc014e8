/*
 * Stand-in host: the Xee API, v3 (cloud.xee.com/v3: cars) and v4 (api.xee.com/v4: vehicles): the
 * OAuth 2 authorize page and token endpoint of each, the user, the cars and each car's status
 * (location and signals), for two cars; the first one drives on between reads.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class XeeHost extends OAuthHost {

	public double odometer = 41250;

	public XeeHost() {
		super("standin-xee-client", "standin-xee-secret");
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		boolean v4 = path.startsWith("/v4/");
		String rest = path.length() > 3 ? path.substring(3) : "";
		if (answered(ex, v4 ? "/v4/oauth/authorize" : "/v3/auth/auth", v4 ? "/v4/oauth/token" : "/v3/auth/access_token", 401,
				v4 ? "{\"error\":\"invalid_token\"}" : "[{\"type\":\"AUTHENTICATION_ERROR\",\"message\":\"Token has expired\"}]"))
			return;
		if (rest.equals("/users/me"))
			replyJson(ex, map("id", 4242, "firstName", "Alex", "lastName", "Martin"));
		else if (rest.equals(v4 ? "/users/me/vehicles" : "/users/me/cars"))
			replyJson(ex, list(map("id", 11, "name", "City car", "plateNumber", "AB-123-CD"),
					map("id", 12, "name", "Van", "plateNumber", "EF-456-GH")));
		else if (rest.equals(v4 ? "/vehicles/11/status" : "/cars/11/status")) {
			odometer += 2.5;
			replyJson(ex, status(45.7640, 4.8357, odometer, 42));
		} else if (rest.equals(v4 ? "/vehicles/12/status" : "/cars/12/status"))
			replyJson(ex, status(45.7485, 4.8467, 120033, 77));
		else
			reply(ex, 404, "application/json", "{\"error\":\"not_found\"}");
	}

	private static Map<String, Object> status(double lat, double lon, double km, double fuel) {
		return map("location", map("latitude", lat, "longitude", lon, "date", "2026-12-16T07:00:00Z"),
				"signals", list(map("name", "Odometer", "value", km), map("name", "FuelLevel", "value", fuel),
						map("name", "BatteryVoltage", "value", 12.6)));
	}
}
