/*
 * Stand-in host: an IPX800 V4 (type 127.0.0.1:8804 and the API key "standinkey" in its wizard).
 * user/status.xml gives its firmware and MAC; api/xdevices.json?key=...&Get=R|D|A|C answers its
 * 8 relays, 8 digital inputs, 4 analog inputs and 2 counters, SetR=NN / ClearR=NN switch a relay.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class Ipx800v4Host extends StandInHandler {

	public static final String KEY = "standinkey";
	private final boolean[] mRelays = new boolean[8];

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex);
		if (path.equals("/user/status.xml")) {
			reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>\n<version>4.2.6</version>\n"
					+ "<config_mac>00:04:A3:2C:1E:07</config_mac>\n<config_hostname>ipx800</config_hostname>\n</response>\n");
			return;
		}
		if (!path.equals("/api/xdevices.json")) {
			reply(ex, 404, "text/plain", "not found");
			return;
		}
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		res.put("product", "IPX800_V4");
		if (!KEY.equals(q.get("key"))) {
			res.put("status", "Error");
			replyJson(ex, res);
			return;
		}
		res.put("status", "Success");
		if (q.get("SetR") != null)
			mRelays[Integer.parseInt(q.get("SetR")) - 1] = true;
		else if (q.get("ClearR") != null)
			mRelays[Integer.parseInt(q.get("ClearR")) - 1] = false;
		else if ("R".equals(q.get("Get"))) {
			for (int i = 0; i < mRelays.length; i++)
				res.put("R" + (i + 1), mRelays[i] ? 1 : 0);
		} else if ("D".equals(q.get("Get"))) {
			// Digital inputs, analog values and counters are fixed here (only D2 is on), while a
			// real board reports what it measures.
			for (int i = 1; i <= 8; i++)
				res.put("D" + i, i == 2 ? 1 : 0);
		} else if ("A".equals(q.get("Get"))) {
			for (int i = 1; i <= 4; i++)
				res.put("A" + i, 1000 * i);
		} else if ("C".equals(q.get("Get"))) {
			res.put("C1", 421);
			res.put("C2", 17);
		}
		replyJson(ex, res);
	}

	public synchronized boolean relay(int n) {
		return mRelays[n - 1];
	}
}
