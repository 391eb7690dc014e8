/*
 * Stand-in host: an Eco-Devices teleinfo and pulse-counter box (type 127.0.0.1:8808 in its
 * wizard). status.xml gives the meters and the two counters, protect/settings/teleinfo1.xml and
 * teleinfo2.xml the two electricity meters' teleinfo. Each read of status.xml is a new reading:
 * the power and the counters go up.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public class EcoDevicesHost extends StandInHandler {

	private int mReading;

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String xml;
		if (path.equals("/status.xml")) {
			mReading++;
			xml = "<response>\n<version>1.05.10</version>\n<meter0>" + (3 + mReading % 4) + "</meter0>\n<meter1>2</meter1>\n"
					+ "<meter2>" + (12 + mReading) + "</meter2>\n<meter3>0</meter3>\n<count0>" + (10200 + mReading) + "</count0>\n"
					+ "<count1>4410</count1>\n<c0day>" + (150 + mReading) + "</c0day>\n<c1day>20</c1day>\n</response>\n";
		} else if (path.equals("/protect/settings/teleinfo1.xml"))
			xml = teleinfo(1, "021728123456", 2420 + 10 * mReading);
		else if (path.equals("/protect/settings/teleinfo2.xml"))
			xml = teleinfo(2, "021728654321", 860);
		else {
			reply(ex, 404, "text/plain", "not found");
			return;
		}
		reply(ex, 200, "text/xml", xml);
	}

	private static String teleinfo(int n, String adco, int power) {
		String t = "T" + n + "_";
		return "<response>\n<" + t + "ADCO>" + adco + "</" + t + "ADCO>\n<" + t + "OPTARIF>HC..</" + t + "OPTARIF>\n<"
				+ t + "ISOUSC>45</" + t + "ISOUSC>\n<" + t + "HCHC>012345678</" + t + "HCHC>\n<" + t + "HCHP>023456789</"
				+ t + "HCHP>\n<" + t + "PTEC>HP..</" + t + "PTEC>\n<" + t + "IINST>" + (power / 230) + "</" + t + "IINST>\n<"
				+ t + "PAPP>" + power + "</" + t + "PAPP>\n</response>\n";
	}
}
