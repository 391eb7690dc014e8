/*
 * Stand-in for a Yeelight light's LAN control protocol (JSON lines over TCP): get_prop (power,
 * bright, rgb, name), set_power, set_bright, set_rgb (the last two only while it is on). One
 * instance per light, on its own port; it keeps the light's state.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YeelightHost extends SocketStandIn {

	private final String mName;
	private boolean mOn;
	private int mBright;
	private int mRgb;

	public YeelightHost(int port, String name, boolean on, int bright, int rgb) {
		super(port, false);
		mName = name;
		mOn = on;
		mBright = bright;
		mRgb = rgb;
	}

	@Override
	protected String line(String line) {
		try {
			JSONObject req = new JSONObject(line);
			String method = req.getString("method");
			JSONArray p = req.getJSONArray("params");
			JSONObject res = new JSONObject().put("id", req.get("id"));
			if (method.equals("get_prop")) {
				JSONArray out = new JSONArray();
				for (int i = 0; i < p.length(); i++) {
					String k = p.getString(i);
					out.put(k.equals("power") ? (mOn ? "on" : "off") : k.equals("bright") ? String.valueOf(mBright)
							: k.equals("rgb") ? String.valueOf(mRgb) : k.equals("name") ? mName : "");
				}
				return res.put("result", out).toString();
			}
			if (method.equals("set_power"))
				mOn = p.getString(0).equals("on");
			else if (method.equals("set_bright") && mOn)
				mBright = p.getInt(0);
			else if (method.equals("set_rgb") && mOn)
				mRgb = p.getInt(0);
			else
				return res.put("error", new JSONObject().put("code", -1).put("message", "method not supported")).toString();
			return res.put("result", new JSONArray().put("ok")).toString();
		} catch (JSONException e) {
			return "{\"id\":0,\"error\":{\"code\":-1,\"message\":\"invalid command\"}}";
		}
	}
}
