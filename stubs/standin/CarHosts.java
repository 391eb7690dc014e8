/*
 * Stand-in hosts of the car services: the car parks of Lyon (Grand Lyon WFS, GeoJSON) and Rennes
 * (Rennes Métropole open data, dataset export-api-parking-citedia), the Autolib stations of Paris
 * (Paris open data, autolib-disponibilite-temps-reel) and Open Charge Map (v3/poi). The first three
 * answer with the places of SmartCityHost.PLACES, Open Charge Map with its charge points near the
 * point asked; their free spaces, cars or status change at each request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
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

	/**
	 * Open Charge Map's API: the points of interest (v3/poi) within distance (distanceunit KM) of latitude/longitude,
	 * nearest first, at most maxresults; needs a key. Its charge points stand on a grid, one every STEP degrees.
	 */
	public static class OpenChargeMap extends SmartCityHost {
		static final double STEP = 0.02;

		@Override
		protected void answer(HttpExchange ex, String path, Map<String, String> q, int tick) throws IOException {
			String key = q.get("key");
			if (key == null || key.length() == 0) {
				reply(ex, 403, "text/plain", "You must specify an API key");
				return;
			}
			double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
			double km = Double.parseDouble(q.get("distance"));
			// the grid's points in the box around the point asked, kept when within the distance
			double boxLat = km / 111.2, boxLon = km / (111.2 * Math.cos(Math.toRadians(lat)));
			List<double[]> near = new ArrayList<double[]>();
			for (long i = Math.round((lat - boxLat) / STEP) - 1; i <= Math.round((lat + boxLat) / STEP) + 1; i++)
				for (long j = Math.round((lon - boxLon) / STEP) - 1; j <= Math.round((lon + boxLon) / STEP) + 1; j++) {
					double d = distance(lat, lon, i * STEP, j * STEP);
					if (d <= km)
						near.add(new double[]{d, i, j});
				}
			Collections.sort(near, new Comparator<double[]>() {
				@Override
				public int compare(double[] a, double[] b) {
					return Double.compare(a[0], b[0]);
				}
			});
			String[] status = {"Operational", "Not Operational", "Unknown"};
			StringBuilder poi = new StringBuilder("[");
			for (int n = 0; n < Math.min(near.size(), Integer.parseInt(q.get("maxresults"))); n++) {
				double[] p = near.get(n);
				int id = (int) (p[1] + 5000) * 100000 + (int) (p[2] + 10000);
				poi.append(n == 0 ? "" : ",").append(fmt("{\"ID\":%d,\"AddressInfo\":{\"Title\":\"Charge point %d\",\"AddressLine1\":"
						+ "\"%.2f, %.2f\",\"Town\":\"Grid\",\"Latitude\":%.4f,\"Longitude\":%.4f},\"DateLastStatusUpdate\":"
						+ "\"2026-12-%02dT10:00:00Z\",\"IsRecentlyVerified\":%b,\"NumberOfPoints\":%d,\"StatusType\":{\"IsOperational\":%b,"
						+ "\"Title\":\"%s\"}}", id, id, p[1] * STEP, p[2] * STEP, p[1] * STEP, p[2] * STEP, 1 + tick % 28, id % 2 == 0,
						1 + id % 4, count(id, tick, 2) == 0, status[count(id, tick, 2)]));
			}
			json(ex, 200, poi.append("]").toString());
		}

		/** The great-circle distance in km between two points. */
		static double distance(double lat1, double lon1, double lat2, double lon2) {
			double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
					* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
			return 2 * 6371 * Math.asin(Math.sqrt(a));
		}
	}
}
