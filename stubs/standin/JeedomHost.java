/*
 * Stand-in for a Jeedom server's JSON-RPC API (POST /core/api/jeeApi.php, API key "jeedom-key"):
 * "ping", "object::full" and "cmd::execCmd" (options.slider for a slider). One room with a
 * dimmable light, a plug and a temperature sensor; commands change the info commands' states.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class JeedomHost extends StandInHandler {

	private final JSONArray mObjects;

	public JeedomHost() {
		try {
			mObjects = new JSONArray("[{\"id\":\"1\",\"name\":\"Salon\",\"eqLogics\":["
					+ "{\"id\":\"10\",\"name\":\"Lampe\",\"cmds\":[" + cmd(101, "info", "LIGHT_STATE", 40) + "," + cmd(102, "action", "LIGHT_ON", null)
					+ "," + cmd(103, "action", "LIGHT_OFF", null) + "," + cmd(104, "action", "LIGHT_SLIDER", null) + "]},"
					+ "{\"id\":\"11\",\"name\":\"Prise\",\"cmds\":[" + cmd(111, "info", "ENERGY_STATE", 0) + "," + cmd(112, "action", "ENERGY_ON", null)
					+ "," + cmd(113, "action", "ENERGY_OFF", null) + "]},"
					+ "{\"id\":\"12\",\"name\":\"Thermometre\",\"cmds\":[" + cmd(121, "info", "TEMPERATURE", 21.5) + "]}]}]");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String cmd(int id, String type, String generic, Object state) {
		return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"generic_type\":\"" + generic + "\"" + (state == null ? "" : ",\"state\":" + state) + "}";
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			JSONObject req = new JSONObject(body(ex));
			JSONObject params = req.optJSONObject("params");
			Object result;
			if (!ex.getRequestURI().getPath().equals("/core/api/jeeApi.php") || params == null || !"jeedom-key".equals(params.optString("apikey"))) {
				reply(ex, 200, "application/json", "{\"jsonrpc\":\"2.0\",\"id\":1,\"error\":{\"code\":-32001,\"message\":\"Vous n'etes pas autorise a effectuer cette action\"}}");
				return;
			}
			String method = req.getString("method");
			if (method.equals("ping"))
				result = "pong";
			else if (method.equals("object::full"))
				result = mObjects;
			else if (method.equals("cmd::execCmd"))
				result = exec(params.getString("id"), params.optJSONObject("options"));
			else
				result = null;
			// An unknown method gets a null result here, while Jeedom answers with a JSON-RPC
			// error naming the method.
			reply(ex, 200, "application/json", new JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id")).put("result", result).toString());
		} catch (JSONException e) {
			reply(ex, 200, "application/json", "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32700,\"message\":\"Parse error\"}}");
		}
	}

	private boolean exec(String id, JSONObject options) throws JSONException {
		JSONArray eqs = mObjects.getJSONObject(0).getJSONArray("eqLogics");
		for (int i = 0; i < eqs.length(); i++) {
			JSONArray cmds = eqs.getJSONObject(i).getJSONArray("cmds");
			for (int j = 0; j < cmds.length(); j++)
				if (cmds.getJSONObject(j).getString("id").equals(id)) {
					String g = cmds.getJSONObject(j).getString("generic_type");
					JSONObject state = cmds.getJSONObject(0);
					if (g.endsWith("_ON"))
						state.put("state", g.startsWith("LIGHT") ? 100 : 1);
					else if (g.endsWith("_OFF"))
						state.put("state", 0);
					else if (g.equals("LIGHT_SLIDER") && options != null)
						state.put("state", options.getInt("slider"));
					return true;
				}
		}
		return false;
	}
}
