/*
 * Stand-in host: the Gizwits cloud API that Heatzy's pilot-wire boxes use (euapi.gizwits.com):
 * sign-in, the account's bound devices, each device's latest data and the control request that
 * sets a heater's mode (0 comfort, 1 eco, 2 frost protection, 3 off), for two heaters.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HeatzyHost extends StandInHandler {

	public static final String APP_ID = "standin-heatzy-app";
	public static final String USER = "home@example.com";
	public static final String PASSWORD = "warm";
	static final String[] MODES = {"cft", "eco", "fro", "stop"};
	/** Each heater's mode, by device id. */
	public final Map<String, String> modes = new LinkedHashMap<String, String>();
	private final Map<String, String> names = new LinkedHashMap<String, String>();
	private String token;
	private int next = 1;

	public HeatzyHost() {
		names.put("dvHz1", "Living room heater");
		names.put("dvHz2", "Bedroom heater");
		modes.put("dvHz1", "cft");
		modes.put("dvHz2", "eco");
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (!APP_ID.equals(ex.getRequestHeaders().getFirst("X-Gizwits-Application-Id")))
			reply(ex, 400, "application/json", "{\"error_code\":9003,\"error_message\":\"invalid application id\"}");
		else if (path.equals("/app/login")) {
			Map<?, ?> req = new ObjectMapper().readValue(body(ex), Map.class);
			if (USER.equals(req.get("username")) && PASSWORD.equals(req.get("password"))) {
				token = "token-" + next++;
				replyJson(ex, map("token", token, "uid", "u4711", "expire_at", 1900000000));
			} else
				reply(ex, 400, "application/json", "{\"error_code\":9020,\"error_message\":\"Username or password error!\"}");
		} else if (token == null || !token.equals(ex.getRequestHeaders().getFirst("X-Gizwits-User-token")))
			reply(ex, 400, "application/json", "{\"error_code\":9004,\"error_message\":\"user token invalid!\"}");
		else if (path.equals("/app/bindings")) {
			List<Object> devices = new ArrayList<Object>();
			for (String did : names.keySet())
				devices.add(map("did", did, "dev_alias", names.get(did), "product_name", "Pilote2", "is_online", true));
			replyJson(ex, map("devices", devices));
		} else if (path.startsWith("/app/devdata/") && path.endsWith("/latest")) {
			String did = path.substring("/app/devdata/".length(), path.length() - "/latest".length());
			replyJson(ex, map("did", did, "attr", map("mode", modes.get(did))));
		} else if (path.startsWith("/app/control/")) {
			String did = path.substring("/app/control/".length());
			Map<?, ?> attrs = (Map<?, ?>) new ObjectMapper().readValue(body(ex), Map.class).get("attrs");
			// A device id the account has not bound is added here instead of refused as the
			// Gizwits cloud does, and any attribute besides mode is ignored.
			modes.put(did, MODES[((Number) attrs.get("mode")).intValue()]);
			replyJson(ex, map());
		} else
			reply(ex, 404, "application/json", "{\"error_code\":9999}");
	}

	/** Ends the token given: the next request must sign in again. */
	public synchronized void expireToken() {
		token = null;
	}
}
