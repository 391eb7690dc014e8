/*
 * Stand-in for a Legrand EcoCompteur's web server (HTTP): /inst.json with the current power of
 * its five circuits (data1..data5, W) and its gas and water counters (data6, data7, m3). The
 * power of the sockets' circuit and the counters go up at each read.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public class LegrandEcoCompteurHost extends StandInHandler {

	private int mReads;

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals("/inst.json")) {
			reply(ex, 404, "text/html", "Not found");
			return;
		}
		mReads++;
		reply(ex, 200, "application/json", "{\"data1\":1200.0,\"data2\":0.0,\"data3\":350.0,\"data4\":" + (180 + mReads * 10)
				+ ".0,\"data5\":42.0,\"data6\":" + (1520.25 + mReads) + ",\"data7\":" + (310.5 + mReads) + ",\"heure\":12,\"minute\":30}");
	}
}
