/*
 * Stand-in host: the newsletter list (www.newsletter.example) that NewsletterDialog posts to. It
 * keeps the subscribers while it runs: email → first name and language.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class NewsletterHost extends StandInHandler {

	private final Map<String, String> mSubscribers = new LinkedHashMap<String, String>();

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		if (!ex.getRequestURI().getPath().equals("/nl-subscribe")) {
			reply(ex, 404, "text/plain", "not found");
		} else if (p.get("email") == null || p.get("email").length() == 0) {
			reply(ex, 400, "text/plain", "email missing");
		} else {
			mSubscribers.put(p.get("email"), p.get("fname") + " (" + p.get("slang") + ")");
			reply(ex, 200, "text/plain", "subscribed");
		}
	}

	public synchronized Map<String, String> getSubscribers() {
		return new LinkedHashMap<String, String>(mSubscribers);
	}
}
