/*
 * Stand-in for a Xiaomi gateway's LAN protocol (JSON datagrams, UDP): get_id_list (sub-devices
 * and the token), read (model and data of one), write (a plug's status, with the key: the token
 * AES-128-CBC-encrypted with the password "0987654321qwerty" and the protocol's IV). A plug, a
 * temperature sensor and a door sensor; it keeps the plug's status.
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class XiaomiGatewayHost extends SocketStandIn {

	private static final String PASSWORD = "0987654321qwerty";
	/**
	 * The token is fixed here, so the expected key never changes, where a gateway sends a new
	 * token with each heartbeat.
	 */
	private static final String TOKEN = "1234567890abcdef";
	private static final String IV = "17996d093d28ddb3ba695a2e6f58562e";

	private String mPlug = "on";

	public XiaomiGatewayHost(int port) {
		super(port, true);
	}

	@Override
	protected String datagram(String text) {
		try {
			JSONObject req = new JSONObject(text);
			String cmd = req.getString("cmd");
			String sid = req.optString("sid");
			if (cmd.equals("get_id_list"))
				return "{\"cmd\":\"get_id_list_ack\",\"sid\":\"7811dcb00001\",\"token\":\"" + TOKEN
						+ "\",\"data\":\"[\\\"158d0001\\\",\\\"158d0002\\\",\\\"158d0003\\\"]\"}";
			if (cmd.equals("read"))
				return read(sid);
			if (cmd.equals("write") && sid.equals("158d0001")) {
				JSONObject data = new JSONObject(req.getString("data"));
				if (!key().equals(data.optString("key")))
					return new JSONObject().put("cmd", "write_ack").put("sid", sid).put("data", "{\"error\":\"Invalid key\"}").toString();
				mPlug = data.getString("status");
				return read(sid).replace("read_ack", "write_ack");
			}
			return "{\"cmd\":\"" + cmd + "_ack\",\"data\":\"{\\\"error\\\":\\\"Unknown cmd\\\"}\"}";
		} catch (JSONException e) {
			return "{\"data\":\"{\\\"error\\\":\\\"Invalid json\\\"}\"}";
		}
	}

	private String read(String sid) throws JSONException {
		String model = sid.equals("158d0001") ? "plug" : sid.equals("158d0002") ? "sensor_ht" : sid.equals("158d0003") ? "magnet" : null;
		if (model == null)
			return "{\"cmd\":\"read_ack\",\"sid\":\"" + sid + "\",\"data\":\"{\\\"error\\\":\\\"No device\\\"}\"}";
		String data = model.equals("plug") ? "{\"status\":\"" + mPlug + "\",\"load_power\":\"12.50\"}"
				: model.equals("sensor_ht") ? "{\"temperature\":\"2150\",\"humidity\":\"4520\"}" : "{\"status\":\"close\"}";
		return new JSONObject().put("cmd", "read_ack").put("model", model).put("sid", sid).put("short_id", 4343).put("data", data).toString();
	}

	private static String key() {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(PASSWORD.getBytes("UTF-8"), "AES"),
					new IvParameterSpec(new BigInteger(IV, 16).toByteArray()));
			return String.format("%032x", new BigInteger(1, c.doFinal(TOKEN.getBytes("UTF-8"))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
