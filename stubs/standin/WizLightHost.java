/*
 * Stand-in for a WiZ light's local UDP API (JSON datagrams): getPilot (state, dimming, r, g, b)
 * and setPilot. One instance per light, on its own port; it keeps the light's state.
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class WizLightHost extends SocketStandIn {

	private final JSONObject mPilot;

	public WizLightHost(int port, boolean on, int dimming, int r, int g, int b) {
		super(port, true);
		try {
			mPilot = new JSONObject().put("mac", "a8bb50" + port).put("rssi", -55).put("state", on).put("sceneId", 0)
					.put("r", r).put("g", g).put("b", b).put("dimming", dimming);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected String datagram(String text) {
		try {
			JSONObject req = new JSONObject(text);
			String method = req.getString("method");
			JSONObject res = new JSONObject().put("method", method).put("env", "pro");
			if (method.equals("getPilot"))
				return res.put("result", mPilot).toString();
			if (!method.equals("setPilot"))
				return res.put("error", new JSONObject().put("code", -32601).put("message", "Method not found")).toString();
			JSONObject params = req.getJSONObject("params");
			Iterator<String> keys = params.keys();
			while (keys.hasNext()) {
				String k = keys.next();
				mPilot.put(k, params.get(k));
			}
			return res.put("result", new JSONObject().put("success", true)).toString();
		} catch (JSONException e) {
			return "{\"error\":{\"code\":-32700,\"message\":\"Parse error\"}}";
		}
	}
}
