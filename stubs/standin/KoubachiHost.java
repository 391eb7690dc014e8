/*
 * Stand-in host: the Koubachi plant-care cloud (api.koubachi.com/v2). user?email=&password= logs
 * in and gives the user's credentials token, which user/smart_devices, plants and
 * plants/{id}/readings need (user_credentials); PUT plants/{id}/tasks records a care action
 * ("water.performed" clears the plant's watering advice). Two plants, one sensor.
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
		if (path.equals("/v2/user/smart_devices"))
			replyJson(ex, list(map("device", map("mac_address", "00066680ABCD", "associated_since", "2026-01-10T10:00:00+01:00",
					"last_transmission", "2026-12-16T09:00:00+01:00", "next_transmission", "2026-12-16T11:00:00+01:00",
					"recent_light_reading_value", "1500.0 lx", "recent_soilmoisture_reading_value", "45.0 %",
					"recent_temperature_reading_value", "21.5 \u00b0C", "plants", list(map("id", 11))))));
		else if (path.equals("/v2/plants")) {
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
