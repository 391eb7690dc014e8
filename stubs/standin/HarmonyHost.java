/*
 * Stand-in for a Logitech Harmony hub's local API on port 8088: an HTTP post of
 * setup.account?getProvisionInfo gives its remote id; WebSocket messages (hbus commands) give the
 * configuration (engine?config), the current activity (engine?getCurrentActivity) and start an
 * activity (harmony.activityengine?runactivity). It keeps the current activity.
 */
package standin;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HarmonyHost extends SocketStandIn {

	private static final String REMOTE_ID = "7654321";
	private static final Pattern CMD = Pattern.compile("\"cmd\":\"([^\"]+)\"");
	private static final Pattern ID = Pattern.compile("\"id\":\"([^\"]*)\"");
	private static final Pattern ACTIVITY = Pattern.compile("\"activityId\":\"([^\"]+)\"");

	private String mCurrent = "-1";

	public HarmonyHost(int port) {
		super(port, false);
	}

	@Override
	protected String http(String method, String path, Map<String, String> headers, String body) {
		if (!body.contains("setup.account?getProvisionInfo") || !"http://sl.dhg.myharmony.com".equals(headers.get("origin")))
			return null;
		return "{\"cmd\":\"setup.account?getProvisionInfo\",\"code\":200,\"msg\":\"OK\",\"data\":{\"activeRemoteId\":" + REMOTE_ID
				+ ",\"email\":\"\"}}";
	}

	@Override
	protected String[] message(String path, String text) {
		Matcher cmd = CMD.matcher(text);
		Matcher id = ID.matcher(text);
		if (!path.contains("hubId=" + REMOTE_ID) || !cmd.find() || !id.find())
			return new String[0];
		String data;
		if (cmd.group(1).endsWith("engine?config"))
			data = "{\"activity\":[{\"id\":\"-1\",\"label\":\"PowerOff\"},{\"id\":\"31\",\"label\":\"Watch TV\"},"
					+ "{\"id\":\"32\",\"label\":\"Listen to Music\"}],\"device\":[]}";
		else if (cmd.group(1).endsWith("engine?getCurrentActivity"))
			data = "{\"result\":\"" + mCurrent + "\"}";
		else if (cmd.group(1).equals("harmony.activityengine?runactivity")) {
			Matcher a = ACTIVITY.matcher(text);
			if (!a.find())
				return new String[0];
			mCurrent = a.group(1);
			data = "{}";
		} else
			return new String[0];
		return new String[]{"{\"cmd\":\"" + cmd.group(1) + "\",\"code\":200,\"id\":\"" + id.group(1) + "\",\"msg\":\"OK\",\"data\":" + data + "}"};
	}
}
