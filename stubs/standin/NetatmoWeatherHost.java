/*
 * Stand-in host: the Netatmo weather API (api.netatmo.com: the OAuth 2 authorize page and token
 * endpoint, the stations' data and their measures) for one station with an outdoor, a rain and a
 * wind module; the outdoor temperature drops between reads. An ended token is answered with
 * Netatmo's error code 3.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public class NetatmoWeatherHost extends OAuthHost {

	public double outdoor = 6.5;

	public NetatmoWeatherHost() {
		super("standin-netatmoweather-client", "standin-netatmoweather-secret");
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (answered(ex, "/oauth2/authorize", "/oauth2/token", 403, "{\"error\":{\"code\":3,\"message\":\"Access token expired\"}}"))
			return;
		if (path.equals("/api/getstationsdata")) {
			outdoor -= 0.1;
			replyJson(ex, map("status", "ok", "body", map("devices", list(map("_id", "70:ee:50:00:00:01",
					"station_name", "Home", "module_name", "Indoor", "type", "NAMain",
					"dashboard_data", map("Temperature", 21.3, "Humidity", 48, "CO2", 612, "Noise", 38, "Pressure", 1016.4),
					"modules", list(
							map("_id", "02:00:00:00:00:01", "module_name", "Outdoor", "type", "NAModule1", "battery_percent", 74,
									"reachable", true, "dashboard_data", map("Temperature", outdoor, "Humidity", 81)),
							map("_id", "05:00:00:00:00:01", "module_name", "Rain gauge", "type", "NAModule3", "battery_percent", 58,
									"reachable", true, "dashboard_data", map("Rain", 0.3, "sum_rain_24", 4.2)),
							map("_id", "06:00:00:00:00:01", "module_name", "Anemometer", "type", "NAModule2", "battery_percent", 66,
									"reachable", true, "dashboard_data", map("WindStrength", 14, "WindAngle", 250))))))));
		} else if (path.equals("/api/getmeasure"))
			replyJson(ex, map("status", "ok", "body", map("1797375600", list(outdoor + 1), "1797377400", list(outdoor + 0.5))));
		else
			reply(ex, 404, "application/json", "{\"error\":{\"code\":21,\"message\":\"Invalid method\"}}");
	}
}
