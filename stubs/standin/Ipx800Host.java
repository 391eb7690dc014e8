/*
 * Stand-in host: an IPX800 V3 relay board (type 127.0.0.1:8800 in its wizard). status.xml gives
 * its 8 relays (led0..7), 4 inputs (btn0..3), 2 analog inputs and a counter; preset.htm?setN=0|1
 * sets relay N-1 and leds.cgi?led=N toggles relay N (input N-100 for N >= 100).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class Ipx800Host extends StandInHandler {

	private final boolean[] mRelays = new boolean[8];
	private final boolean[] mInputs = { false, true, false, false };

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex);
		if (path.equals("/status.xml")) {
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<response>\n");
			// The version, date, time, analog values and counter are fixed here, while a real
			// board reports its live values.
			sb.append("<version>3.05.46</version>\n<day>16/12/2026</day>\n<time0>10:00:00</time0>\n");
			for (int i = 0; i < mRelays.length; i++)
				sb.append("<led").append(i).append('>').append(mRelays[i] ? 1 : 0).append("</led").append(i).append(">\n");
			for (int i = 0; i < mInputs.length; i++)
				sb.append("<btn").append(i).append('>').append(mInputs[i] ? "dn" : "up").append("</btn").append(i).append(">\n");
			sb.append("<analog0>400</analog0>\n<anselect0>2</anselect0>\n<analog1>512</analog1>\n<anselect1>0</anselect1>\n");
			sb.append("<count0>1234</count0>\n</response>\n");
			reply(ex, 200, "text/xml", sb.toString());
			return;
		}
		if (path.equals("/preset.htm")) {
			for (String key : q.keySet())
				if (key.startsWith("set"))
					mRelays[Integer.parseInt(key.substring(3)) - 1] = "1".equals(q.get(key));
		} else if (path.equals("/leds.cgi") && q.get("led") != null) {
			int n = Integer.parseInt(q.get("led"));
			if (n >= 100)
				mInputs[n - 100] = !mInputs[n - 100];
			else
				mRelays[n] = !mRelays[n];
		} else {
			reply(ex, 404, "text/plain", "not found");
			return;
		}
		reply(ex, 200, "text/html", "<html><body>OK</body></html>");
	}

	public synchronized boolean relay(int n) {
		return mRelays[n];
	}
}
