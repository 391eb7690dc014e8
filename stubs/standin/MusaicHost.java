/*
 * Stand-in for a Musaic speaker, a UPnP AV media renderer (HTTP, SOAP): its device description
 * /description.xml (name, and the control paths of its AVTransport and RenderingControl
 * services), and those services as SonosHost answers them. One instance per speaker; it keeps its
 * play state, track, volume and mute.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public class MusaicHost extends SonosHost {

	private final String mName;
	private final String mUdn;

	public MusaicHost(String name, String uuid) {
		super(name, uuid);
		mName = name;
		mUdn = uuid;
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals("/description.xml")) {
			super.handle(ex);
			return;
		}
		StringBuilder services = new StringBuilder();
		for (String s : new String[]{"AVTransport", "RenderingControl"})
			services.append("<service><serviceType>urn:schemas-upnp-org:service:").append(s).append(":1</serviceType><serviceId>")
					.append("urn:upnp-org:serviceId:").append(s).append("</serviceId><controlURL>/MediaRenderer/").append(s)
					.append("/Control</controlURL><eventSubURL>/MediaRenderer/").append(s).append("/Event</eventSubURL></service>");
		reply(ex, 200, "text/xml", "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major>"
				+ "<minor>0</minor></specVersion><device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
				+ "<friendlyName>" + mName + "</friendlyName><manufacturer>Musaic</manufacturer><UDN>uuid:" + mUdn + "</UDN><serviceList>" + services + "</serviceList></device></root>");
	}
}
