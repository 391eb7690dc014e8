/*
 * Stand-in hosts of the car services: the car parks of Lyon (Grand Lyon WFS, GeoJSON) and Rennes
 * (Rennes Métropole open data, dataset export-api-parking-citedia), the Autolib stations of Paris
 * (Paris open data, autolib-disponibilite-temps-reel) and Open Charge Map (v3/poi). Each answers
 * with the places of SmartCityHost.PLACES, their free spaces, cars or status changing at each
 * request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public final class CarHosts {

	private CarHosts() {
	}

	/** Grand Lyon's WFS: the layer pvo_patrimoine_voirie.pvoparkingtr as GeoJSON. */
	public static class LyonParking extends SmartCityHost {
		@Override
		protected void answer(HttpExchange ex, String path, Map<String, String> q, int tick) throws IOException {
			StringBuilder f = new StringBuilder();
			for (int i = 0; i < PLACES.length; i++)
				f.append(i == 0 ? "" : ",").append(fmt("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[%s,%s]},"
						+ "\"properties\":{\"pkgid\":\"LPA%d\",\"nom\":\"Parking %s\",\"etat\":\"OUVERT\",\"capacite\":400,\"places\":%d}}",
						PLACES[i][2], PLACES[i][1], i, PLACES[i][0], count(i, tick, 400)));
			json(ex, 200, "{\"type\":\"FeatureCollection\",\"features\":[" + f + "]}");
		}
	}

	/** Rennes Métropole's open data: records of export-api-parking-citedia. */
	public static class RennesParking extends SmartCityHost {
		@Override
		protected void answer(HttpExchange ex, String path, Map<String, String> q, int tick) throws IOException {
			StringBuilder rec = new StringBuilder();
			for (int i = 0; i < PLACES.length; i++)
				rec.append(i == 0 ? "" : ",").append(fmt("{\"recordid\":\"r%d\",\"fields\":{\"id\":\"%d\",\"key\":\"%s\","
						+ "\"status\":\"OUVERT\",\"max\":300,\"free\":%d,\"geo\":[%s,%s]}}", i, 40 + i, PLACES[i][0],
						count(i, tick, 300), PLACES[i][1], PLACES[i][2]));
			json(ex, 200, fmt("{\"nhits\":%d,\"records\":[%s]}", PLACES.length, rec));
		}
	}

	/** Paris open data: records of autolib-disponibilite-temps-reel. */
	public static class ParisAutolib extends SmartCityHost {
		@Override
		protected void answer(HttpExchange ex, String path, Map<String, String> q, int tick) throws IOException {
			StringBuilder rec = new StringBuilder();
			for (int i = 0; i < PLACES.length; i++)
				rec.append(i == 0 ? "" : ",").append(fmt("{\"recordid\":\"r%d\",\"fields\":{\"id\":\"paris-%d\",\"public_name\":\"%s\","
						+ "\"address\":\"%d %s\",\"city\":\"Paris\",\"status\":\"ok\",\"cars\":%d,\"slots\":%d,\"geo_point\":[%s,%s]}}",
						i, i, PLACES[i][0], i + 1, PLACES[i][0], count(i, tick, 6), 6 - count(i, tick, 6), PLACES[i][1], PLACES[i][2]));
			json(ex, 200, fmt("{\"nhits\":%d,\"records\":[%s]}", PLACES.length, rec));
		}
	}

	/** Open Charge Map's API: the points of interest (v3/poi) near latitude/longitude; needs a key. */
	public static class OpenChargeMap extends SmartCityHost {
		@Override
		protected void answer(HttpExchange ex, String path, Map<String, String> q, int tick) throws IOException {
			String key = q.get("key");
			if (key == null || key.length() == 0) {
				reply(ex, 403, "text/plain", "You must specify an API key");
				return;
			}
			String[] status = {"Operational", "Not Operational", "Unknown"};
			StringBuilder poi = new StringBuilder("[");
			for (int i = 0; i < PLACES.length; i++)
				poi.append(i == 0 ? "" : ",").append(fmt("{\"ID\":%d,\"AddressInfo\":{\"Title\":\"%s\",\"AddressLine1\":\"%d %s\","
						+ "\"Town\":\"Paris\",\"Latitude\":%s,\"Longitude\":%s},\"DateLastStatusUpdate\":\"2026-12-%02dT10:00:00Z\","
						+ "\"IsRecentlyVerified\":%b,\"NumberOfPoints\":%d,\"StatusType\":{\"IsOperational\":%b,\"Title\":\"%s\"}}",
						700 + i, PLACES[i][0], i + 1, PLACES[i][0], PLACES[i][1], PLACES[i][2], 1 + tick % 28, i == 0, 2 + i,
						count(i, tick, 2) == 0, status[count(i, tick, 2)]));
			json(ex, 200, poi.append("]").toString());
		}
	}
}
