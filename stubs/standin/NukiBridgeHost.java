/*
 * Stand-in for a Nuki bridge's HTTP API (token "nuki-token"): /list (paired smart locks with
 * their last known state), /lockAction?nukiId=N&action=1 (unlock) or 2 (lock). Two locks; it
 * keeps their states.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class NukiBridgeHost extends StandInHandler {

	private final String[] mNames = {"Front door", "Garage"};
	private final int[] mIds = {101, 102};
	private final int[] mStates = {1, 3};

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		String path = ex.getRequestURI().getPath();
		if (!"nuki-token".equals(p.get("token"))) {
			reply(ex, 401, "text/plain", "");
			return;
		}
		if (path.equals("/list")) {
			StringBuilder sb = new StringBuilder("[");
			for (int i = 0; i < mIds.length; i++)
				sb.append(i == 0 ? "" : ",").append("{\"nukiId\":").append(mIds[i]).append(",\"deviceType\":0,\"name\":\"").append(mNames[i])
						.append("\",\"lastKnownState\":{\"mode\":2,\"state\":").append(mStates[i]).append(",\"stateName\":\"")
						.append(mStates[i] == 1 ? "locked" : "unlocked").append("\",\"batteryCritical\":").append(i == 1).append("}}");
			reply(ex, 200, "application/json", sb.append(']').toString());
		} else if (path.equals("/lockAction")) {
			int i = p.get("nukiId").equals("101") ? 0 : p.get("nukiId").equals("102") ? 1 : -1;
			String action = String.valueOf(p.get("action"));
			// Only actions 1 (unlock) and 2 (lock) are taken here, and any other action gets 400;
			// the Nuki bridge also knows unlatch and lock 'n' go actions.
			boolean ok = i >= 0 && (action.equals("1") || action.equals("2"));
			if (ok)
				mStates[i] = action.equals("2") ? 1 : 3;
			reply(ex, ok ? 200 : 400, "application/json", "{\"success\":" + ok + ",\"batteryCritical\":false}");
		} else
			reply(ex, 404, "text/plain", "");
	}
}
