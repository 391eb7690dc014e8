/*
 * Stand-in host: a Vera box (data_request API on port 3480) and its MiOS servers: for UI5 the
 * locator (sta1.mios.com/locator_json.php) and the forward server, which takes the box's
 * requests under /{user}/{password}/{serial}/; for UI7/UI6 the locator, the auth server (login
 * with the salted SHA-1 of the password), session tokens, the account's and the device's servers
 * and the relay server (/relay/relay/relay/device/{serial}/port_3480/...).
 * Account "demo" / "demo", box serial 35012345 at 127.0.0.1.
 * Devices: a switch (3), a dimmer (4) and a temperature sensor (5) in two rooms, one scene.
 * lu_action commands change the devices' state, which user_data2 and lu_status2 read back.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VeraHost extends StandInHandler {

	public static final String USER = "demo";
	public static final String PASSWORD = "demo";
	public static final String SERIAL = "35012345";
	public static final String FORWARD_SERVER = "vera-us-oem-relay11.mios.com";
	public static final String AUTH_SERVER = "vera-us-oem-autha11.mios.com";
	public static final String LOCATOR_SERVER = "vera-us-oem-authd11.mios.com";
	public static final String ACCOUNT_SERVER = "vera-us-oem-account11.mios.com";
	public static final String DEVICE_SERVER = "vera-us-oem-device11.mios.com";
	private static final String PASSWORD_SALT = "oZ7PO1VmHAe4gtPnvoVc";
	private static final String ACCOUNT = "9001";
	private final java.util.Set<String> mSessions = new java.util.HashSet<String>();

	/** Device id, type, name, room, then variable/value pairs of its state. */
	private final Object[][] mDevices = {
			{ 3, "urn:schemas-upnp-org:device:BinaryLight:1", "Living room lamp", "1", "Status", "0" },
			{ 4, "urn:schemas-upnp-org:device:DimmableLight:1", "Kitchen light", "1", "Status", "1", "LoadLevelStatus", "40" },
			{ 5, "urn:schemas-micasaverde-com:device:TemperatureSensor:1", "Garden temperature", "2", "CurrentTemperature", "12.5" },
	};
	private int mDataVersion = 100;
	/** The lu_action requests received, in order. */
	public final List<String> actions = new ArrayList<String>();

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex);
		if (path.equals("/locator_json.php")) {
			List<Object> units = new ArrayList<Object>();
			if (USER.equals(q.get("username")))
				units.add(map("serialNumber", SERIAL, "name", "Vera Home", "ipAddress", "127.0.0.1", "active_server", FORWARD_SERVER));
			replyJson(ex, map("units", units));
			return;
		}
		if (path.startsWith("/locator/") || path.startsWith("/autha/") || path.startsWith("/info/")
				|| path.startsWith("/account/") || path.startsWith("/device/")) {
			mios(ex, path, q);
			return;
		}
		if (path.startsWith("/relay/relay/relay/device/" + SERIAL + "/port_3480/")) {
			if (!mSessions.contains(ex.getRequestHeaders().getFirst("MMSSession")))
				reply(ex, 401, "text/plain", "no session");
			else
				dataRequest(ex, q);
			return;
		}
		if (!path.endsWith("/data_request")) {
			reply(ex, 404, "text/plain", "not found");
			return;
		}
		if (!path.equals("/data_request") && !path.equals("/" + USER + "/" + PASSWORD + "/" + SERIAL + "/data_request")) {
			reply(ex, 200, "text/plain", "ERROR: Invalid user/pass");
			return;
		}
		dataRequest(ex, q);
	}

	/** The UI7/UI6 MiOS servers. */
	private void mios(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		Object unit = map("PK_Device", SERIAL, "Name", "Vera Home", "InternalIP", "127.0.0.1", "Server_Device", DEVICE_SERVER);
		// The identity holds only the account number, and the auth reply carries a fixed
		// signature.
		String identity = java.util.Base64.getEncoder().encodeToString(("{\"PK_Account\":\"" + ACCOUNT + "\"}").getBytes("UTF-8"));
		boolean session = mSessions.contains(ex.getRequestHeaders().getFirst("MMSSession"));
		if (path.equals("/locator/locator/locator"))
			replyJson(ex, map("Devices", list(unit)));
		else if (path.equals("/autha/auth/username/" + USER) && sha1(USER + PASSWORD + PASSWORD_SALT).equals(q.get("SHA1Password")))
			replyJson(ex, map("Identity", identity, "IdentitySignature", "standin-signature", "Server_Account", ACCOUNT_SERVER));
		else if (path.equals("/info/session/token") && identity.equals(ex.getRequestHeaders().getFirst("MMSAuth"))) {
			// Tokens here are zero-padded counters, handed out whenever MMSAuth repeats the
			// identity; the MMSAuthSig header that MiOS clients also send is never checked.
			String token = String.format("%038d", mSessions.size() + 1);
			mSessions.add(token);
			reply(ex, 200, "text/plain", token);
		} else if (session && path.equals("/account/account/account/" + ACCOUNT + "/devices"))
			replyJson(ex, map("Devices", list(unit)));
		else if (session && path.equals("/device/device/device/" + SERIAL))
			replyJson(ex, map("InternalIP", "127.0.0.1", "Server_Relay", FORWARD_SERVER));
		else
			reply(ex, 401, "text/plain", "refused");
	}

	private static String sha1(String text) throws IOException {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private void dataRequest(HttpExchange ex, Map<String, String> q) throws IOException {
		String id = q.get("id");
		if ("user_data2".equals(id)) {
			List<Object> devices = new ArrayList<Object>();
			for (Object[] d : mDevices)
				devices.add(map("id", d[0], "device_type", d[1], "name", d[2], "room", d[3], "category_num", 3,
						"states", states(d)));
			replyJson(ex, map("devices", devices,
					"rooms", list(map("id", 1, "name", "Living room"), map("id", 2, "name", "Garden")),
					"scenes", list(map("id", 1, "name", "All off", "room", 1)),
					"TemperatureFormat", "C", "DataVersion", mDataVersion));
		} else if ("lu_status2".equals(id)) {
			// lu_status2 answers at once with every device, ignoring the DataVersion, Timeout and
			// MinimumDelay parameters with which a Vera holds the request until the data changes
			// and then lists only what changed.
			List<Object> devices = new ArrayList<Object>();
			for (Object[] d : mDevices)
				devices.add(map("id", d[0], "states", states(d)));
			replyJson(ex, map("DataVersion", mDataVersion, "LoadTime", 1000, "UserData_DataVersion", mDataVersion,
					"devices", devices));
		} else if ("lu_action".equals(id)) {
			actions.add(ex.getRequestURI().getRawQuery());
			Object[] d = device(q.get("DeviceNum"));
			// serviceId is not read, so an action applies to any device that has the variable,
			// whereas a Vera needs the service that defines the action.
			if ("SetTarget".equals(q.get("action")) && d != null)
				set(d, "Status", q.get("newTargetValue"));
			else if ("SetLoadLevelTarget".equals(q.get("action")) && d != null) {
				set(d, "LoadLevelStatus", q.get("newLoadlevelTarget"));
				set(d, "Status", "0".equals(q.get("newLoadlevelTarget")) ? "0" : "1");
			} else if ("RunScene".equals(q.get("action"))) {
				// The SceneNum parameter is ignored: every device without a temperature switches
				// off, whereas a Vera runs the actions stored in the scene.
				for (Object[] dev : mDevices)
					if (!"CurrentTemperature".equals(dev[4]))
						set(dev, "Status", "0");
			}
			replyJson(ex, map("u:" + q.get("action") + "Response", map("OK", "OK")));
		} else if ("lr_dmList".equals(id))
			replyJson(ex, list());
		else
			reply(ex, 200, "text/plain", "ERROR: No handler");
	}

	/** The current value of a device's state variable. */
	public synchronized String state(int device, String variable) {
		Object[] d = device(String.valueOf(device));
		for (int i = 4; i < d.length; i += 2)
			if (d[i].equals(variable))
				return (String) d[i + 1];
		return null;
	}

	private Object[] device(String id) {
		for (Object[] d : mDevices)
			if (String.valueOf(d[0]).equals(id))
				return d;
		return null;
	}

	private void set(Object[] d, String variable, String value) {
		for (int i = 4; i < d.length; i += 2)
			if (d[i].equals(variable) && value != null) {
				d[i + 1] = value;
				mDataVersion++;
			}
	}

	private static List<Object> states(Object[] d) {
		List<Object> states = new ArrayList<Object>();
		for (int i = 4; i < d.length; i += 2)
			states.add(map("service", "", "variable", d[i], "value", d[i + 1]));
		return states;
	}
}
