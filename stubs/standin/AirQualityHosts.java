/*
 * Stand-in hosts of the air quality services: AirNow's API (aq/observation/zipCode/current),
 * Airparif's API (indices/prevision/commune, X-Api-Key header), the European Environment Agency's
 * latest measurements (map/fme/latest/CC_POLLUTANT.csv) and Prev'Air's forecast maps (PNG
 * images). Readings change at each request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

public final class AirQualityHosts {

	private AirQualityHosts() {
	}

	static final String[] LEVELS = {"Good", "Moderate", "Unhealthy for Sensitive Groups"};

	/** AirNow: the current observations around a ZIP code, one per pollutant; needs API_KEY. */
	public static class AirNow extends SmartCityHost {
		@Override
		protected void answer(HttpExchange ex, String path, Map<String, String> q, int tick) throws IOException {
			String key = q.get("API_KEY");
			if (key == null || key.length() == 0) {
				json(ex, 401, "{\"WebServiceError\":[{\"Message\":\"Invalid API key\"}]}");
				return;
			}
			String[] params = {"O3", "PM2.5"};
			StringBuilder obs = new StringBuilder("[");
			for (int i = 0; i < params.length; i++)
				obs.append(i == 0 ? "" : ",").append(fmt("{\"DateObserved\":\"2026-12-16 \",\"HourObserved\":%d,\"LocalTimeZone\":\"EST\","
						+ "\"ReportingArea\":\"Metropolitan %s\",\"StateCode\":\"DC\",\"Latitude\":38.919,\"Longitude\":-77.013,"
						+ "\"ParameterName\":\"%s\",\"AQI\":%d,\"Category\":{\"Number\":%d,\"Name\":\"%s\"}}", tick % 24,
						q.get("zipCode"), params[i], 20 + count(i, tick, 100), 1 + count(i, tick, 2), LEVELS[count(i, tick, 2)]));
			json(ex, 200, obs.append("]").toString());
		}
	}

	/** Airparif: the index forecast of a town (insee=) for today and tomorrow; needs X-Api-Key. */
	public static class Airparif extends SmartCityHost {
		@Override
		protected void answer(HttpExchange ex, String path, Map<String, String> q, int tick) throws IOException {
			String key = ex.getRequestHeaders().getFirst("X-Api-Key");
			if (key == null || key.length() == 0) {
				json(ex, 401, "{\"detail\":\"Invalid API key\"}");
				return;
			}
			String[] level = {"Bon", "Moyen", "Dégradé"};
			json(ex, 200, fmt("{\"%s\":[{\"date\":\"2026-12-16\",\"indice\":\"%s\"},{\"date\":\"2026-12-17\",\"indice\":\"%s\"}]}",
					q.get("insee"), level[count(0, tick, 2)], level[count(1, tick, 2)]));
		}
	}

	/** The EEA's up-to-date measurements: one CSV line per station of a country and pollutant. */
	public static class Eea extends SmartCityHost {
		@Override
		protected void answer(HttpExchange ex, String path, Map<String, String> q, int tick) throws IOException {
			String file = path.substring(path.lastIndexOf('/') + 1);
			String country = file.split("_")[0];
			StringBuilder csv = new StringBuilder("network_countrycode,station_code,station_name,samplingpoint_y,samplingpoint_x,"
					+ "pollutant,value_datetime_end,value_numeric,value_unit\n");
			for (int i = 0; i < PLACES.length; i++)
				csv.append(fmt("%s,%s%04d,%s,%s,%s,%s,2026-12-16 %02d:00:00,%d,µg/m3\n", country, country, 1000 + i, PLACES[i][0],
						PLACES[i][1], PLACES[i][2], file.replace(".csv", "").substring(country.length() + 1), tick % 24,
						5 + count(i, tick, 50)));
			reply(ex, 200, "text/csv; charset=utf-8", csv.toString());
		}
	}

	/** Prev'Air: its forecast maps, a PNG image whose colour changes at each request. */
	public static class Prevair extends SmartCityHost {
		@Override
		protected void answer(HttpExchange ex, String path, Map<String, String> q, int tick) throws IOException {
			BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 32; x++)
				for (int y = 0; y < 32; y++)
					img.setRGB(x, y, 0x00A000 + count(0, tick, 20) * 0x0A0000);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			reply(ex, 200, "image/png", png.toByteArray());
		}
	}
}
