/*
 * Stand-in hosts of the bike-sharing services: each answers its service's station list with the
 * places of SmartCityHost.PLACES (20 stands each), their free bikes and stands changing at each
 * request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public final class BikeStationHosts {

	private BikeStationHosts() {
	}

	static int bikes(int station, int tick) {
		return SmartCityHost.count(station, tick, 20);
	}

	/** A GBFS feed (Bicing, Divvy, Citi Bike, Vélib'): station_information and station_status. */
	public static class Gbfs extends SmartCityHost {
		@Override
		protected void answer(HttpExchange ex, String path, Map<String, String> q, int tick) throws IOException {
			boolean info = path.contains("station_information");
			if (!info && !path.contains("station_status")) {
				json(ex, 404, "{}");
				return;
			}
			StringBuilder st = new StringBuilder();
			for (int i = 0; i < PLACES.length; i++) {
				st.append(i == 0 ? "" : ",");
				// Status rows here carry no last_reported time, which GBFS expects for each
				// station in station_status; every feed, whatever its city, gets the same
				// stations.
				if (info)
					st.append(fmt("{\"station_id\":\"%d\",\"name\":\"%s\",\"lat\":%s,\"lon\":%s,\"capacity\":20}", 100 + i,
							PLACES[i][0], PLACES[i][1], PLACES[i][2]));
				else
					st.append(fmt("{\"station_id\":\"%d\",\"num_bikes_available\":%d,\"num_docks_available\":%d,"
							+ "\"is_installed\":1,\"is_renting\":1,\"is_returning\":1}", 100 + i, bikes(i, tick), 20 - bikes(i, tick)));
			}
			json(ex, 200, fmt("{\"last_updated\":%d,\"ttl\":60,\"data\":{\"stations\":[%s]}}", System.currentTimeMillis() / 1000, st));
		}
	}

	/** The JCDecaux self-service bikes API (vls/v1/stations?contract=&apiKey=), Vélo'V in Lyon. */
	public static class JcDecaux extends SmartCityHost {
		@Override
		protected void answer(HttpExchange ex, String path, Map<String, String> q, int tick) throws IOException {
			String key = q.get("apiKey");
			// Any non-empty apiKey passes here, whereas the JCDecaux API refuses a key it does not
			// know; the contract is only echoed back, so every contract gets the same stations.
			if (key == null || key.length() == 0) {
				json(ex, 403, "{\"error\":\"Unauthorized\"}");
				return;
			}
			StringBuilder st = new StringBuilder("[");
			for (int i = 0; i < PLACES.length; i++)
				st.append(i == 0 ? "" : ",").append(fmt("{\"number\":%d,\"contract_name\":\"%s\",\"name\":\"%s\",\"address\":\"%d %s\","
						+ "\"position\":{\"lat\":%s,\"lng\":%s},\"banking\":true,\"bonus\":false,\"bike_stands\":20,"
						+ "\"available_bike_stands\":%d,\"available_bikes\":%d,\"status\":\"OPEN\",\"last_update\":%d}", 2000 + i,
						q.get("contract"), PLACES[i][0], i + 1, PLACES[i][0], PLACES[i][1], PLACES[i][2], 20 - bikes(i, tick),
						bikes(i, tick), System.currentTimeMillis()));
			json(ex, 200, st.append("]").toString());
		}
	}

	/** The Vélo Bleu map feed of Nice (cartoV2/libProxyCarto.asp): its "stand" list. */
	public static class VeloBleu extends SmartCityHost {
		@Override
		protected void answer(HttpExchange ex, String path, Map<String, String> q, int tick) throws IOException {
			StringBuilder st = new StringBuilder();
			for (int i = 0; i < PLACES.length; i++)
				st.append(i == 0 ? "" : ",").append(fmt("{\"id\":%d,\"name\":\"%s\",\"wcom\":\"%d %s\",\"lat\":%s,\"lng\":%s,"
						+ "\"disp\":1,\"tc\":20,\"ab\":%d,\"ap\":%d}", 30 + i, PLACES[i][0], i + 1, PLACES[i][0], PLACES[i][1],
						PLACES[i][2], bikes(i, tick), 20 - bikes(i, tick)));
			json(ex, 200, "{\"stand\":[" + st + "]}");
		}
	}

	/** The STAR open data of Rennes: records of the dataset vls-stations-etat-tr. */
	public static class Star extends SmartCityHost {
		@Override
		protected void answer(HttpExchange ex, String path, Map<String, String> q, int tick) throws IOException {
			StringBuilder rec = new StringBuilder();
			for (int i = 0; i < PLACES.length; i++)
				rec.append(i == 0 ? "" : ",").append(fmt("{\"recordid\":\"r%d\",\"fields\":{\"idstation\":\"%d\",\"nom\":\"%s\","
						+ "\"etat\":\"En fonctionnement\",\"nombreemplacementsactuels\":20,\"nombreemplacementsdisponibles\":%d,"
						+ "\"nombrevelosdisponibles\":%d,\"coordonnees\":[%s,%s]}}", i, 5500 + i, PLACES[i][0], 20 - bikes(i, tick),
						bikes(i, tick), PLACES[i][1], PLACES[i][2]));
			json(ex, 200, fmt("{\"nhits\":%d,\"records\":[%s]}", PLACES.length, rec));
		}
	}
}
