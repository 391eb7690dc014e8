/*
 * Stand-in for an ECO-RT2 energy monitor's JSON API (HTTP): /api/xdevices.json?key=KEY with
 * Get=all (teleinfo power and index, relays), SetR=nn / ClearR=nn (switch relay nn).
 * Its API key is "rt2-key"; it keeps the relays' states and counts the index up on each read.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class EcoRT2Host extends StandInHandler {

	private final int[] mRelays = {0, 1};
	private long mIndex = 1234000;

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		if (!ex.getRequestURI().getPath().equals("/api/xdevices.json")) {
			reply(ex, 404, "text/plain", "not found");
			return;
		}
		if (!"rt2-key".equals(p.get("key"))) {
			reply(ex, 200, "application/json", "{\"product\":\"Eco-devices_RT2\",\"status\":\"Error: bad key\"}");
			return;
		}
		String set = p.containsKey("SetR") ? p.get("SetR") : p.get("ClearR");
		if (set != null) {
			int r = Integer.parseInt(set) - 1;
			boolean ok = r >= 0 && r < mRelays.length;
			if (ok)
				mRelays[r] = p.containsKey("SetR") ? 1 : 0;
			reply(ex, 200, "application/json", "{\"product\":\"Eco-devices_RT2\",\"status\":\"" + (ok ? "Success" : "Error") + "\"}");
			return;
		}
		mIndex += 12;
		StringBuilder sb = new StringBuilder("{\"product\":\"Eco-devices_RT2\",\"status\":\"Success\",\"T1_PTEC\":\"TH..\",\"T1_PAPP\":1520,\"T1_BASE\":")
				.append(mIndex);
		for (int i = 0; i < mRelays.length; i++)
			sb.append(",\"R").append(i + 1).append("\":").append(mRelays[i]);
		reply(ex, 200, "application/json", sb.append('}').toString());
	}
}
