/*
 * Stand-in host: a ZiBase box and its cloud platform (zibase.net, zibase2.net). The cloud gives
 * the device and token for a login (m/get_iphone.php), the device description (m/get_xml.php:
 * two X10 lights, a thermometer, a macro), the sensors (m/get_xml_sensors.php) and the box's LAN
 * address (m/get_xml_photo.php), and takes commands (m/set_iphone.php). The box (127.0.0.1,
 * multi-box port 8083) serves sensors.xml and takes cgi-bin/domo.cgi?cmd=ON|OFF|DIM|LM commands.
 * Account "demo" / "demo".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class ZiBaseHost extends StandInHandler {

	public static final String LOGIN = "demo";
	public static final String PASSWORD = "demo";
	public static final String DEVICE = "ZiBASE005a3c";
	private static final String TOKEN = "4f1c2e";

	/** X10 house A, units 1..16, on or off. */
	private final boolean[] mHouseA = new boolean[16];
	private int mMacroRuns;

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex);
		if (path.equals("/m/get_iphone.php")) {
			reply(ex, 200, "text/plain", LOGIN.equals(q.get("login")) && PASSWORD.equals(q.get("password")) ? DEVICE + ":" + TOKEN : "");
			return;
		}
		boolean cloud = path.startsWith("/m/");
		if (cloud && !(DEVICE.equals(q.get("device")) && TOKEN.equals(q.get("token")))) {
			reply(ex, 403, "text/plain", "");
			return;
		}
		if (path.equals("/m/get_xml.php"))
			reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<r>\n"
					+ "<e t=\"receiverXDom\" c=\"A3\" p=\"1\" i=\"logotype_Lampe.png\" f=\"Living room\"><n>Living room lamp</n></e>\n"
					+ "<e t=\"receiverXDom\" c=\"A4\" p=\"1\" i=\"logotype_Lampe.png\" f=\"Kitchen\"><n>Kitchen light</n></e>\n"
					+ "<e t=\"temperature\" c=\"OS439157761\" i=\"logotype_Temp.png\" f=\"Living room\"><n>Living room thermometer</n></e>\n"
					+ "<m id=\"1\" f=\"Living room\"><n>All off</n></m>\n</r>\n");
		else if (path.equals("/m/get_xml_photo.php"))
			reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cameras><ipLan>127.0.0.1</ipLan></cameras>\n");
		else if (path.equals("/m/get_xml_sensors.php") || path.equals("/sensors.xml"))
			reply(ex, 200, "text/xml", sensors());
		else if (path.equals("/m/set_iphone.php")) {
			if ("macro".equals(q.get("actionComfort")))
				mMacroRuns++;
			else if (q.get("idModule") != null && q.get("actionModule") != null)
				set(q.get("idModule"), Integer.parseInt(q.get("actionModule")) % 256 != 0);
			reply(ex, 200, "text/plain", "OK");
		} else if (path.equals("/cgi-bin/domo.cgi") && q.get("cmd") != null) {
			String[] cmd = q.get("cmd").split(" ");
			if (cmd[0].equals("ON") || cmd[0].equals("OFF"))
				set(cmd[1], cmd[0].equals("ON"));
			else if (cmd[0].equals("DIM"))
				set(cmd[1], !cmd[3].equals("0"));
			else if (cmd[0].equals("LM"))
				mMacroRuns++;
			reply(ex, 200, "text/plain", "OK");
		} else
			reply(ex, 404, "text/plain", "not found");
	}

	private void set(String id, boolean on) {
		if (id.startsWith("A"))
			mHouseA[Integer.parseInt(id.substring(1)) - 1] = on;
	}

	/** Whether X10 unit A{n} is on. */
	public synchronized boolean isOn(int unit) {
		return mHouseA[unit - 1];
	}

	/** The sensors document: the X10 table (16 houses, 2 bytes each, low byte first) and the thermometer. */
	private String sensors() {
		int bits = 0;
		for (int i = 0; i < 16; i++)
			if (mHouseA[i])
				bits |= 1 << i;
		StringBuilder x10 = new StringBuilder(String.format("%02x%02x", bits & 0xff, bits >> 8));
		StringBuilder zw = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			zw.append("0000");
			if (i > 0)
				x10.append("0000");
		}
		long now = System.currentTimeMillis() / 1000;
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<doc zb=\"" + DEVICE + "\">\n<idx>1</idx>\n"
				+ "<vars><var id=\"1\" val=\"0\"/></vars>\n"
				+ "<evs><ev id=\"439157761\" gmt=\"" + now + "\" type=\"7\" v1=\"215\" v2=\"45\" pro=\"OS\"/></evs>\n"
				+ "<cals><cal/></cals>\n<x10tab>" + x10 + "</x10tab>\n<zwtab>" + zw + "</zwtab>\n"
				+ "<zwlowbatt>0000</zwlowbatt>\n<zwpre>0000</zwpre>\n<zwerr>0000</zwerr>\n</doc>\n";
	}
}
