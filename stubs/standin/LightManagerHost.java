/*
 * Stand-in host: a LightManager box (type 127.0.0.1:8806 in its wizard). config.xml gives its
 * scene and its zones' actuators (a lamp, a dimmer, a shutter) with their commands; temp.htm its
 * temperature; control?cmd=on|off|dim|up|down&id=N&ts=... changes an actuator's state, and
 * control?key=scene&id=N&ts=... runs scene N: its commands change its actuators' states.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class LightManagerHost extends StandInHandler {

	private final Map<String, String> mStates = new LinkedHashMap<String, String>();
	/** scene id: the commands it sends to its actuators */
	private final Map<String, String[]> mScenes = new LinkedHashMap<String, String[]>();

	public LightManagerHost() {
		mStates.put("11", "off");
		mStates.put("12", "off");
		mStates.put("13", "up");
		mScenes.put("1", new String[] { "cmd=dim&value=50&id=12", "cmd=down&id=13" });
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex);
		if (path.equals("/config.xml"))
			reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<config>\n"
					+ "<lightscenes><scene><name>Evening</name><param>cmd=scene&amp;id=1</param></scene></lightscenes>\n"
					+ "<zone><name>Living room</name><actuators>\n"
					+ actuator("Floor lamp", "11", "on", "cmd=on", "off", "cmd=off")
					+ actuator("Ceiling light", "12", "on", "cmd=on", "off", "cmd=off", "50%", "cmd=dim&amp;value=50")
					+ "</actuators></zone>\n<zone><name>Bedroom</name><actuators>\n"
					+ actuator("Bedroom shutter", "13", "up", "cmd=up", "down", "cmd=down")
					+ "</actuators></zone>\n</config>\n");
		else if (path.equals("/temp.htm"))
			reply(ex, 200, "text/html", "21.5");
		else if (path.equals("/control") && "scene".equals(q.get("key")) && mScenes.containsKey(q.get("id"))) {
			for (String command : mScenes.get(q.get("id"))) {
				Map<String, String> c = new LinkedHashMap<String, String>();
				parse(command, c);
				mStates.put(c.get("id"), c.get("cmd"));
			}
			reply(ex, 200, "text/html", "OK");
		} else if (path.equals("/control") && q.get("cmd") != null && mStates.containsKey(q.get("id"))) {
			mStates.put(q.get("id"), q.get("cmd"));
			reply(ex, 200, "text/html", "OK");
		} else
			reply(ex, 404, "text/plain", "not found");
	}

	/** The last command an actuator got (its state). */
	public synchronized String state(String id) {
		return mStates.get(id);
	}

	private static String actuator(String name, String id, String... commands) {
		StringBuilder sb = new StringBuilder("<actuator><name>" + name + "</name><commandlist>");
		for (int i = 0; i < commands.length; i += 2)
			sb.append("<command><name>").append(commands[i]).append("</name><param>").append(commands[i + 1])
					.append("&amp;id=").append(id).append("</param></command>");
		return sb.append("</commandlist></actuator>\n").toString();
	}
}
