/*
 * Stand-in for a Nexus Nero (Vera-based) controller's local HTTP API (port 3480):
 * data_request?id=sdata gives rooms, scenes and devices; id=lu_action runs SwitchPower1 /
 * Dimming1 / DoorLock1 actions and RunScene. A dimmer, a switch, a lock, a temperature sensor and
 * a scene ("All off" switches the dimmer and the switch off); it keeps their states.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class NexusNeroHost extends StandInHandler {

	private int mDimmer = 0;
	private boolean mSwitch = true;
	private boolean mLocked = true;

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		if (!ex.getRequestURI().getPath().equals("/data_request")) {
			reply(ex, 404, "text/plain", "Not found");
			return;
		}
		if ("sdata".equals(p.get("id")))
			reply(ex, 200, "application/json", "{\"rooms\":[{\"id\":1,\"name\":\"Salon\"}],\"scenes\":[{\"id\":3,\"name\":\"All off\"}],"
					+ "\"devices\":[{\"id\":5,\"name\":\"Lamp\",\"category\":2,\"room\":1,\"status\":\"" + (mDimmer > 0 ? 1 : 0)
					+ "\",\"level\":\"" + mDimmer + "\"},{\"id\":6,\"name\":\"Fan\",\"category\":3,\"room\":1,\"status\":\""
					+ (mSwitch ? 1 : 0) + "\"},{\"id\":7,\"name\":\"Front door\",\"category\":7,\"room\":0,\"locked\":\""
					+ (mLocked ? 1 : 0) + "\"},{\"id\":8,\"name\":\"Thermometer\",\"category\":17,\"room\":1,\"temperature\":\"19.8\"}]}");
		else if ("lu_action".equals(p.get("id")) && action(p))
			reply(ex, 200, "application/json", "{\"u:" + p.get("action") + "Response\":{\"JobID\":\"12\"}}");
		else
			reply(ex, 200, "text/plain", "ERROR: Invalid Service");
	}

	private boolean action(Map<String, String> p) {
		String service = String.valueOf(p.get("serviceId"));
		String dev = String.valueOf(p.get("DeviceNum"));
		if (service.endsWith("SwitchPower1") && dev.equals("6"))
			mSwitch = "1".equals(p.get("newTargetValue"));
		else if (service.endsWith("SwitchPower1") && dev.equals("5"))
			mDimmer = "1".equals(p.get("newTargetValue")) ? 100 : 0;
		else if (service.endsWith("Dimming1") && dev.equals("5"))
			mDimmer = Integer.parseInt(p.get("newLoadlevelTarget"));
		else if (service.endsWith("DoorLock1") && dev.equals("7"))
			mLocked = "1".equals(p.get("newTargetValue"));
		else if (service.endsWith("HomeAutomationGateway1") && "RunScene".equals(p.get("action")) && "3".equals(p.get("SceneNum"))) {
			mDimmer = 0;
			mSwitch = false;
		} else
			return false;
		return true;
	}
}
