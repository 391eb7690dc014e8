/*
 * Stand-in host: the Qivivo API v2 (account.qivivo.com's OAuth 2 authorize page and token endpoint,
 * data.qivivo.com's user, devices, thermostat readings and temporary instruction, and the wireless
 * modules' pilot-wire orders) for a home with a thermostat, two heater modules and a gateway; a
 * temporary instruction sets the thermostat's order.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class QivivoHost extends OAuthHost {

	public double order = 19.0;

	public QivivoHost() {
		super("standin-qivivo-client", "standin-qivivo-secret");
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String api = "/api/v2";
		if (answered(ex, "/oauth/authorize", "/oauth/token", 401, "{\"error\":\"invalid_token\"}"))
			return;
		if (path.equals(api + "/users/current"))
			replyJson(ex, map("user_uuid", "usr-3f2a", "email", "home@example.com"));
		else if (path.equals(api + "/devices"))
			replyJson(ex, map("devices", list(map("type", "thermostat", "uuid", "th-01"), map("type", "gateway", "uuid", "gw-01"),
					map("type", "wireless-module", "uuid", "wm-01"), map("type", "wireless-module", "uuid", "wm-02"))));
		else if (path.equals(api + "/devices/thermostats/th-01/temperature"))
			replyJson(ex, map("temperature", 20.4, "current_temperature_order", order));
		else if (path.equals(api + "/devices/thermostats/th-01/humidity"))
			replyJson(ex, map("humidity", 52.5));
		else if (path.equals(api + "/devices/thermostats/th-01/temperature/temporary-instruction")) {
			order = ((Number) new ObjectMapper().readValue(body(ex), Map.class).get("temperature")).doubleValue();
			replyJson(ex, map("message", "ok"));
		} else if (path.equals(api + "/devices/wireless-modules/wm-01/info"))
			replyJson(ex, map("name", "Kitchen heater", "current_pilot_wire_order", "eco"));
		else if (path.equals(api + "/devices/wireless-modules/wm-02/info"))
			replyJson(ex, map("name", "Office heater", "current_pilot_wire_order", "confort"));
		else
			reply(ex, 404, "application/json", "{\"error\":\"not_found\"}");
	}
}
