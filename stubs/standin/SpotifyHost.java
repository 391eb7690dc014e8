/*
 * Stand-in host: the Spotify Web API (accounts.spotify.com's OAuth 2 authorize page and token
 * endpoint, api.spotify.com's user, Connect devices, playback state and commands, and playlists)
 * for one account with two players, the first one playing; play, pause, next, volume and a
 * playlist's start change the playback state.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SpotifyHost extends OAuthHost {

	/**
	 * The track's progress stays at 61000 ms and its length at 337000 ms, whereas the Spotify Web
	 * API reports a progress that grows while playback runs.
	 */
	static final String[] TRACKS = {"Blue in Green", "So What", "Freddie Freeloader"};
	public String active = "dev-speaker";
	public boolean playing = true;
	public int track = 0;
	public int volume = 35;
	public String context = "spotify:playlist:pl1";

	public SpotifyHost() {
		super("standin-spotify-client", "standin-spotify-secret");
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		if (answered(ex, "/authorize", "/api/token", 401, "{\"error\":{\"status\":401,\"message\":\"The access token expired\"}}"))
			return;
		if (path.equals("/v1/me"))
			replyJson(ex, map("id", "alexm", "display_name", "Alex"));
		else if (path.equals("/v1/me/player/devices")) {
			List<Object> devices = new ArrayList<Object>();
			devices.add(map("id", "dev-speaker", "name", "Living room speaker", "type", "Speaker", "is_active", active.equals("dev-speaker"),
					"volume_percent", volume));
			devices.add(map("id", "dev-laptop", "name", "Laptop", "type", "Computer", "is_active", active.equals("dev-laptop"),
					"volume_percent", 80));
			replyJson(ex, map("devices", devices));
		} else if (path.equals("/v1/me/player") && method.equals("GET"))
			replyJson(ex, map("is_playing", playing, "progress_ms", 61000, "context", map("uri", context),
					"device", map("id", active), "item", map("name", TRACKS[track], "duration_ms", 337000,
							"artists", list(map("name", "Miles Davis")), "album", map("name", "Kind of Blue", "images", list()))));
		else if (path.equals("/v1/me/playlists"))
			replyJson(ex, map("items", list(map("id", "pl1", "name", "Jazz evening", "uri", "spotify:playlist:pl1"),
					map("id", "pl2", "name", "Morning run", "uri", "spotify:playlist:pl2"))));
		else if (path.startsWith("/v1/me/player/")) {
			String cmd = path.substring("/v1/me/player/".length());
			Map<String, String> p = params(ex);
			if (p.get("device_id") != null)
				active = p.get("device_id");
			if (cmd.equals("play")) {
				String body = body(ex);
				if (body.length() > 0)
					context = (String) new ObjectMapper().readValue(body, Map.class).get("context_uri");
				playing = true;
			} else if (cmd.equals("pause"))
				playing = false;
			else if (cmd.equals("next"))
				track = (track + 1) % TRACKS.length;
			else if (cmd.equals("previous"))
				track = (track + TRACKS.length - 1) % TRACKS.length;
			else if (cmd.equals("volume"))
				volume = Integer.parseInt(p.get("volume_percent"));
			// Any other command, such as seek, shuffle or repeat, also answers 204 but changes
			// nothing, whereas the Spotify Web API acts on them.
			reply(ex, 204, "application/json", "");
		} else
			reply(ex, 404, "application/json", "{\"error\":{\"status\":404,\"message\":\"Not found\"}}");
	}
}
