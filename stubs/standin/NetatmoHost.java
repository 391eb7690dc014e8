/*
 * Stand-in host: the Netatmo API (api.netatmo.net). oauth2/token gives tokens for the app client of
 * the build's internal parameters (password and refresh_token grants), api/devicelist lists a
 * relay with two thermostats, api/getthermstate reads a thermostat, api/setthermpoint sets its mode
 * and set point, api/getmeasure answers a thermostat's measured temperature or set point of the
 * asked range and scale from its history, which takes their value every half hour (since two days
 * before the start). Account "demo@example.com" / "demo".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NetatmoHost extends StandInHandler {

	public static final String USER = "demo@example.com";
	public static final String PASSWORD = "demo";
	public static final String CLIENT_ID = "standin-netatmo-client";
	public static final String CLIENT_SECRET = "standin-netatmo-secret";
	public static final String RELAY = "70:ee:50:00:aa:01";
	private static final String ACCESS = "netatmo-access-1";
	private static final String REFRESH = "netatmo-refresh-1";

	/** module id, name, measured temperature, mode, set point, history (time in s, measured temperature, set point) */
	private final Object[][] mThermostats = {
			{ "04:00:00:00:aa:01", "Living room thermostat", 19.5, "program", 19.0, new ArrayList<double[]>() },
			{ "04:00:00:00:aa:02", "Bedroom thermostat", 17.0, "away", 16.0, new ArrayList<double[]>() },
	};
	/** The measures that getmeasure gives, in the order of the history's values. */
	private static final List<String> MEASURES = java.util.Arrays.asList("Temperature", "Sp_Temperature");
	/** The time (s) of the last half-hourly reading in the histories. */
	private long mLastRecord = System.currentTimeMillis() / 1000 / 1800 * 1800 - 2 * 86400;

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex);
		// the thermostats' readings of each half hour up to now
		for (; mLastRecord + 1800 <= System.currentTimeMillis() / 1000; mLastRecord += 1800)
			for (Object[] t : mThermostats)
				history(t).add(new double[] { mLastRecord + 1800, (Double) t[2], (Double) t[4] });
		if (path.equals("/oauth2/token")) {
			boolean client = CLIENT_ID.equals(q.get("client_id")) && CLIENT_SECRET.equals(q.get("client_secret"));
			boolean user = "password".equals(q.get("grant_type")) && USER.equals(q.get("username")) && PASSWORD.equals(q.get("password"));
			boolean refresh = "refresh_token".equals(q.get("grant_type")) && REFRESH.equals(q.get("refresh_token"));
			if (client && (user || refresh))
				replyJson(ex, map("access_token", ACCESS, "refresh_token", REFRESH, "expire_in", 10800));
			else
				reply(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
			return;
		}
		if (!ACCESS.equals(q.get("access_token"))) {
			reply(ex, 403, "application/json", "{\"error\":{\"code\":2,\"message\":\"Invalid access token\"}}");
			return;
		}
		if (path.equals("/api/devicelist")) {
			replyJson(ex, map("status", "ok", "body", map(
					"devices", list(map("_id", RELAY, "station_name", "Home", "modules", list(mThermostats[0][0], mThermostats[1][0]),
							"place", map("country", "FR"))),
					"modules", list(module(mThermostats[0]), module(mThermostats[1])))));
		} else if (path.equals("/api/getthermstate")) {
			Object[] t = thermostat(q.get("module_id"));
			replyJson(ex, map("status", "ok", "body", map(
					"measured", map("temperature", t[2], "setpoint_temp", t[4], "time", System.currentTimeMillis() / 1000),
					"setpoint", map("setpoint_mode", t[3], "setpoint_temp", t[4]))));
		} else if (path.equals("/api/setthermpoint")) {
			Object[] t = thermostat(q.get("module_id"));
			t[3] = q.get("setpoint_mode");
			if (q.get("setpoint_temp") != null)
				t[4] = Double.valueOf(q.get("setpoint_temp"));
			replyJson(ex, map("status", "ok"));
		} else if (path.equals("/api/getmeasure")) {
			long step = q.get("scale").equals("3hours") ? 10800 : q.get("scale").equals("1day") ? 86400 : 1800;
			long begin = Long.parseLong(q.get("date_begin")), end = Long.parseLong(q.get("date_end"));
			List<Object> values = new ArrayList<Object>();
			long first = 0;
			for (double[] r : history(thermostat(q.get("module_id"))))
				if (r[0] >= begin && r[0] <= end && (long) r[0] % step == 0) {
					first = values.isEmpty() ? (long) r[0] : first;
					List<Object> row = new ArrayList<Object>();
					for (String type : q.get("type").split(","))
						row.add(MEASURES.contains(type) ? r[1 + MEASURES.indexOf(type)] : null);
					values.add(row);
				}
			replyJson(ex, map("status", "ok", "body", values.isEmpty() ? list()
					: list(map("beg_time", first, "step_time", step, "value", values))));
		} else
			reply(ex, 404, "text/plain", "not found");
	}

	/** A thermostat's mode and set point, as "mode setpoint". */
	public synchronized String setPoint(String module) {
		Object[] t = thermostat(module);
		return t[3] + " " + t[4];
	}

	private Object[] thermostat(String module) {
		for (Object[] t : mThermostats)
			if (t[0].equals(module))
				return t;
		return mThermostats[0];
	}

	@SuppressWarnings("unchecked")
	private static List<double[]> history(Object[] t) {
		return (List<double[]>) t[5];
	}

	private static Object module(Object[] t) {
		return map("_id", t[0], "main_device", RELAY, "module_name", t[1], "type", "NATherm1");
	}
}
