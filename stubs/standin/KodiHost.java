/*
 * Stand-in for Kodi's JSON-RPC API (POST /jsonrpc, Basic auth "kodi" / "1234"): JSONRPC.Ping,
 * Player.GetActivePlayers / GetProperties / GetItem / PlayPause / Stop / GoTo / Open,
 * Application.GetProperties / SetVolume / SetMute, Playlist.GetItems. A music playlist of three
 * songs; it keeps what plays, how far in (moving while it plays), whether it is paused, the volume
 * and the mute.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Base64;

public class KodiHost extends StandInHandler {

	private static final String[][] SONGS = {{"So What", "Miles Davis"}, {"Blue in Green", "Miles Davis"}, {"Naima", "John Coltrane"}};
	private static final int[] SECONDS = {562, 337, 261};

	private int mPosition = 0;
	private boolean mActive = true;
	private int mSpeed = 1;
	private long mPlayed;
	private long mSince = System.currentTimeMillis();
	private int mVolume = 40;
	private boolean mMuted;

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !new String(Base64.getDecoder().decode(auth.substring(6)), "UTF-8").equals("kodi:1234")) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"XBMC\"");
			reply(ex, 401, "text/html", "401 Unauthorized");
			return;
		}
		try {
			JSONObject req = new JSONObject(body(ex));
			JSONObject p = req.optJSONObject("params");
			Object result = call(req.getString("method"), p == null ? new JSONObject() : p);
			JSONObject res = new JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id"));
			if (result == null)
				res.put("error", new JSONObject().put("code", -32601).put("message", "Method not found."));
			else
				res.put("result", result);
			reply(ex, 200, "application/json", res.toString());
		} catch (JSONException e) {
			reply(ex, 200, "application/json", "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32700,\"message\":\"Parse error.\"}}");
		}
	}

	private Object call(String method, JSONObject p) throws JSONException {
		if (method.equals("JSONRPC.Ping"))
			return "pong";
		if (method.equals("Player.GetActivePlayers"))
			return mActive ? new JSONArray().put(new JSONObject().put("playerid", 0).put("type", "audio")) : new JSONArray();
		// The requested properties list is ignored and these five always come back, while Kodi
		// returns only the properties asked for.
		if (method.equals("Player.GetProperties"))
			return new JSONObject().put("speed", mSpeed).put("position", mPosition).put("percentage", 100.0 * played() / SECONDS[mPosition] / 1000)
					.put("time", time(played())).put("totaltime", time(SECONDS[mPosition] * 1000L));
		if (method.equals("Player.GetItem"))
			return new JSONObject().put("item", new JSONObject().put("type", "song").put("label", SONGS[mPosition][0])
					.put("title", SONGS[mPosition][0]).put("artist", new JSONArray().put(SONGS[mPosition][1])));
		if (method.equals("Player.PlayPause")) {
			mPlayed = played();
			mSince = System.currentTimeMillis();
			mSpeed = p.optBoolean("play", mSpeed == 0) ? 1 : 0;
		} else if (method.equals("Player.Stop"))
			mActive = false;
		else if (method.equals("Player.GoTo")) {
			mPosition = (mPosition + (p.getString("to").equals("next") ? 1 : SONGS.length - 1)) % SONGS.length;
			mPlayed = 0;
			mSince = System.currentTimeMillis();
		} else if (method.equals("Player.Open")) {
			mPosition = p.getJSONObject("item").getInt("position");
			mPlayed = 0;
			mSince = System.currentTimeMillis();
			mActive = true;
			mSpeed = 1;
		} else if (method.equals("Application.GetProperties"))
			return new JSONObject().put("volume", mVolume).put("muted", mMuted);
		else if (method.equals("Application.SetVolume"))
			mVolume = p.getInt("volume");
		else if (method.equals("Application.SetMute"))
			mMuted = !mMuted;
		else if (method.equals("Playlist.GetItems")) {
			JSONArray items = new JSONArray();
			for (String[] song : SONGS)
				items.put(new JSONObject().put("label", song[0]).put("type", "song"));
			return new JSONObject().put("items", items);
		} else
			return null;
		// PlayPause, SetVolume and SetMute all answer "OK" here, where Kodi gives the new speed,
		// volume and mute state; SetMute also ignores its mute argument and always toggles, while
		// Kodi sets true, false or toggle as asked.
		return "OK";
	}

	/** Milliseconds into the song: those played up to the last pause, start or play, plus those since while it plays. */
	private long played() {
		return Math.min(mPlayed + (mSpeed == 1 ? System.currentTimeMillis() - mSince : 0), SECONDS[mPosition] * 1000L);
	}

	private static JSONObject time(long ms) throws JSONException {
		return new JSONObject().put("hours", ms / 3600000).put("minutes", ms / 60000 % 60).put("seconds", ms / 1000 % 60)
				.put("milliseconds", ms % 1000);
	}
}
