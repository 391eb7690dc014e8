/*
 * Stand-in host: the Koubachi plant-care cloud (api.koubachi.com/v2). user?email=&password= logs
 * in and gives the user's credentials token, which user/smart_devices, plants and
 * plants/{id}/readings need (user_credentials); PUT plants/{id}/tasks records a care action
 * ("water.performed" clears the plant's watering advice). Two plants, one sensor (in the Basil's pot):
 * each read of smart_devices is a new reading of it (the soil dries), and the Basil's readings are
 * those that it took (temperature in kelvin, light, soil moisture); the Ficus has none.
 * Account "demo@example.com" / "demo".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KoubachiHost extends StandInHandler {

	public static final String EMAIL = "demo@example.com";
	public static final String PASSWORD = "demo";
	private static final String CREDENTIALS = "kcred4242";

	/** id, name, location, water pending */
	private final Object[][] mPlants = { { 11, "Basil", "Kitchen", true }, { 12, "Ficus", "Living room", false } };
	/** The plant that the sensor is in, and its readings of it: time (ms), temperature (°C), soil moisture (%), light (lx). */
	private static final int SENSOR_PLANT = 11;
	private final List<double[]> mReadings = new ArrayList<double[]>(
			java.util.Collections.singletonList(new double[] { System.currentTimeMillis(), 21.5, 45.0, 1500.0 }));
	/** The care actions received, as "plant:action". */
	public final List<String> tasks = new ArrayList<String>();

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replace("//", "/");
		Map<String, String> q = params(ex);
		if (path.equals("/v2/user")) {
			if (EMAIL.equals(q.get("email")) && PASSWORD.equals(q.get("password")))
				replyJson(ex, map("user", map("id", 4242, "first_name", "Demo", "single_access_token", CREDENTIALS)));
			else
				reply(ex, 401, "application/json", "{\"error\":\"invalid credentials\"}");
			return;
		}
		if (!CREDENTIALS.equals(q.get("user_credentials"))) {
			reply(ex, 401, "application/json", "{\"error\":\"invalid credentials\"}");
			return;
		}
		if (path.equals("/v2/user/smart_devices")) {
			double[] last = mReadings.get(mReadings.size() - 1);
			double[] r = { System.currentTimeMillis(), last[1], last[2] - 0.5, last[3] };
			mReadings.add(r);
			replyJson(ex, list(map("device", map("mac_address", "00066680ABCD", "associated_since", "2026-01-10T10:00:00+01:00",
					"last_transmission", "2026-12-16T09:00:00+01:00", "next_transmission", "2026-12-16T11:00:00+01:00",
					"recent_light_reading_value", r[3] + " lx", "recent_soilmoisture_reading_value", r[2] + " %",
					"recent_temperature_reading_value", r[1] + " \u00b0C", "plants", list(map("id", SENSOR_PLANT))))));
		} else if (path.equals("/v2/plants")) {
			List<Object> plants = new ArrayList<Object>();
			for (Object[] p : mPlants)
				plants.add(map("plant", map("id", p[0], "name", p[1], "location", p[2], "note", "",
						"vdm_water_pending", p[3], "vdm_water_instruction", (Boolean) p[3] ? "Water it" : "No water needed",
						"vdm_mist_instruction", "No mist needed", "vdm_fertilizer_instruction", "No fertilizer needed",
						"vdm_temperature_instruction", "Temperature fine", "vdm_light_instruction", "Light fine")));
			replyJson(ex, plants);
		} else if (path.matches("/v2/plants/\\d+/tasks") && ex.getRequestMethod().equals("PUT")) {
			String id = path.split("/")[3];
			String action = body(ex).replaceAll("(?s).*\"action_type\"\\s*:\\s*\"([^\"]*)\".*", "$1");
			tasks.add(id + ":" + action);
			for (Object[] p : mPlants)
				if (String.valueOf(p[0]).equals(id) && action.equals("water.performed"))
					p[3] = false;
			replyJson(ex, map("care_action", map("action_type", action)));
		} else if (path.equals("/v2/plants/" + SENSOR_PLANT + "/readings")) {
			List<Object> temperature = new ArrayList<Object>(), light = new ArrayList<Object>(), moisture = new ArrayList<Object>();
			for (double[] r : mReadings) {
				temperature.add(list((long) r[0], r[1] + 273.15));
				light.add(list((long) r[0], r[3]));
				moisture.add(list((long) r[0], r[2]));
			}
			replyJson(ex, map("sensors", list(map("sensor", map("sensor_type_id", 7, "data", temperature)),
					map("sensor", map("sensor_type_id", 8, "data", light)), map("sensor", map("sensor_type_id", 12, "data", moisture)))));
		} else if (path.matches("/v2/plants/\\d+/readings"))
			replyJson(ex, map("sensors", list()));
		else
			reply(ex, 404, "text/plain", "not found");
	}

	/** Whether a plant's watering advice is pending. */
	public synchronized boolean waterPending(int id) {
		for (Object[] p : mPlants)
			if (p[0].equals(id))
				return (Boolean) p[3];
		return false;
	}
}
