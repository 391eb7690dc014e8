/*
 * Stand-in host: base of the smart-city open-data stand-ins (weather, air quality, bike
 * stations, car parks, charge points). Each request moves the host's clock one tick on, and
 * the values it answers (free bikes, spaces, readings...) follow that clock, so they change
 * between two refreshes. Its places are named in PLACES.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public abstract class SmartCityHost extends StandInHandler {

	/** The places of every smart-city stand-in: name, latitude, longitude. */
	static final String[][] PLACES = {{"Central Square", "48.8566", "2.3522"}, {"Station Road", "48.8606", "2.3376"},
			{"Harbour", "48.8530", "2.3499"}};

	private int mTick = 0;

	/** Answers one request of the connector, at the host's clock tick. */
	protected abstract void answer(HttpExchange ex, String path, Map<String, String> params, int tick) throws IOException;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int tick;
		synchronized (this) {
			tick = ++mTick;
		}
		answer(ex, ex.getRequestURI().getPath(), params(ex), tick);
	}

	/** A count between 0 and max that moves on by one at each tick; it differs between places numbered 1 to max apart. */
	static int count(int place, int tick, int max) {
		return (place + tick) % (max + 1);
	}

	static String fmt(String format, Object... args) {
		return String.format(Locale.ROOT, format, args);
	}

	static void json(HttpExchange ex, int status, String text) throws IOException {
		reply(ex, status, "application/json; charset=utf-8", text);
	}
}
