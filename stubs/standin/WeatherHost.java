/*
 * Stand-in host: the OpenWeatherMap API (api.openweathermap.org/data/2.5): current weather
 * (weather), 3-hour forecast (forecast) and daily forecast (forecast/daily) of the cities named
 * in SmartCityHost.PLACES (q=name), in metric or imperial units (units=); an empty key (appid=)
 * is refused with 401, an unknown city with 404, as the service does.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class WeatherHost extends SmartCityHost {

	@Override
	protected void answer(HttpExchange ex, String path, Map<String, String> q, int tick) throws IOException {
		String key = q.get("appid");
		if (key == null || key.length() == 0) {
			json(ex, 401, "{\"cod\":401,\"message\":\"Invalid API key.\"}");
			return;
		}
		int city = -1;
		for (int i = 0; i < PLACES.length; i++)
			if (PLACES[i][0].equalsIgnoreCase(String.valueOf(q.get("q")).split(",")[0]))
				city = i;
		if (city < 0) {
			json(ex, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
			return;
		}
		double temp = 10 + city + tick / 2.0;
		// Any units value but imperial gives this Celsius figure, where the service gives Kelvin
		// unless units=metric is sent.
		if ("imperial".equals(q.get("units")))
			temp = temp * 9 / 5 + 32;
		long now = System.currentTimeMillis() / 1000;
		String weather = fmt("\"weather\":[{\"id\":800,\"main\":\"Clear\",\"description\":\"clear sky %d\",\"icon\":\"01d\"}]", tick);
		if (path.endsWith("/weather")) {
			json(ex, 200, fmt("{\"coord\":{\"lon\":%s,\"lat\":%s},%s,\"main\":{\"temp\":%.1f,\"temp_min\":%.1f,\"temp_max\":%.1f,"
					+ "\"pressure\":%d,\"humidity\":%d},\"wind\":{\"speed\":%.1f,\"deg\":200},\"sys\":{\"country\":\"FR\","
					+ "\"sunrise\":%d,\"sunset\":%d},\"timezone\":3600,\"id\":%d,\"name\":\"%s\",\"cod\":200}",
					PLACES[city][2], PLACES[city][1], weather, temp, temp - 3, temp + 4, 1000 + tick % 30, 50 + tick % 40,
					2 + tick % 5 / 2.0, now - 20000, now + 20000, 1000 + city, PLACES[city][0]));
			return;
		}
		boolean daily = path.endsWith("/daily");
		StringBuilder list = new StringBuilder();
		// Eight 3-hour entries come back and any cnt= is ignored, where the service returns 40 by
		// default.
		for (int i = 0; i < (daily ? 7 : 8); i++) {
			list.append(i == 0 ? "" : ",");
			if (daily)
				list.append(fmt("{\"dt\":%d,\"temp\":{\"day\":%.1f,\"min\":%.1f,\"max\":%.1f},%s}", now + i * 86400,
						temp + i, temp + i - 5, temp + i + 3, weather));
			else
				list.append(fmt("{\"dt\":%d,\"main\":{\"temp\":%.1f},%s}", now + i * 10800, temp + i / 2.0, weather));
		}
		json(ex, 200, fmt("{\"cod\":\"200\",\"cnt\":%d,\"list\":[%s],\"city\":{\"name\":\"%s\"}}", daily ? 7 : 8, list,
				PLACES[city][0]));
	}
}
