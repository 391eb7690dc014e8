/*
 * Stand-in for a Bose SoundTouch speaker's Web API (HTTP, port 8090, XML): /info, /now_playing,
 * /volume (GET, POST &lt;volume&gt;n&lt;/volume&gt;), /presets, /key (POST &lt;key state=...&gt;NAME&lt;/key&gt;).
 * It keeps the play state, the volume, the mute and the preset playing.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoseSoundtouchHost extends StandInHandler {

	/**
	 * Only two presets exist here, so PRESET_3 to PRESET_6, which a real SoundTouch accepts,
	 * change nothing.
	 */
	private static final String[][] PRESETS = {{"1", "Radio Jazz", "station/jazz"}, {"2", "Morning News", "station/news"}};
	private static final Pattern KEY = Pattern.compile("<key state=\"(\\w+)\"[^>]*>(\\w+)</key>");
	private static final Pattern VOLUME = Pattern.compile("<volume>(\\d+)</volume>");

	private String mPlayState = "PLAY_STATE";
	private int mVolume = 25;
	private boolean mMuted;
	private int mPreset;

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = "POST".equals(ex.getRequestMethod()) ? body(ex) : "";
		if (path.equals("/key")) {
			Matcher m = KEY.matcher(body);
			if (!m.find())
				reply(ex, 400, "text/xml", "<errors><error>bad key</error></errors>");
			else {
				if (m.group(1).equals("release"))
					key(m.group(2));
				reply(ex, 200, "text/xml", "<status>/key</status>");
			}
		} else if (path.equals("/volume") && body.length() > 0) {
			Matcher m = VOLUME.matcher(body);
			// Any number is stored as the volume, whereas a real SoundTouch keeps it within 0 to
			// 100.
			if (m.find())
				mVolume = Integer.parseInt(m.group(1));
			reply(ex, 200, "text/xml", "<status>/volume</status>");
		} else if (path.equals("/volume"))
			reply(ex, 200, "text/xml", "<volume deviceID=\"A0F6FD000001\"><targetvolume>" + mVolume + "</targetvolume><actualvolume>"
					+ mVolume + "</actualvolume><muteenabled>" + mMuted + "</muteenabled></volume>");
		else if (path.equals("/info"))
			reply(ex, 200, "text/xml", "<info deviceID=\"A0F6FD000001\"><name>Living room</name><type>SoundTouch 10</type></info>");
		else if (path.equals("/now_playing"))
			reply(ex, 200, "text/xml", "<nowPlaying deviceID=\"A0F6FD000001\" source=\"INTERNET_RADIO\">" + item(mPreset)
					+ "<track>" + PRESETS[mPreset][1] + "</track><artist>SoundTouch</artist><playStatus>" + mPlayState
					+ "</playStatus></nowPlaying>");
		else if (path.equals("/presets")) {
			StringBuilder sb = new StringBuilder("<presets>");
			for (int i = 0; i < PRESETS.length; i++)
				sb.append("<preset id=\"").append(PRESETS[i][0]).append("\">").append(item(i)).append("</preset>");
			reply(ex, 200, "text/xml", sb.append("</presets>").toString());
		} else
			reply(ex, 404, "text/xml", "<errors><error>unknown</error></errors>");
	}

	private static String item(int i) {
		return "<ContentItem source=\"INTERNET_RADIO\" location=\"" + PRESETS[i][2] + "\"><itemName>" + PRESETS[i][1]
				+ "</itemName></ContentItem>";
	}

	/**
	 * PREV_TRACK moves to the next preset here, just as NEXT_TRACK does, unlike the real speaker,
	 * which steps back.
	 */
	private void key(String name) {
		if (name.equals("PLAY"))
			mPlayState = "PLAY_STATE";
		else if (name.equals("PAUSE") || name.equals("STOP"))
			mPlayState = "PAUSE_STATE";
		else if (name.equals("MUTE"))
			mMuted = !mMuted;
		else if (name.equals("NEXT_TRACK") || name.equals("PREV_TRACK"))
			mPreset = (mPreset + 1) % PRESETS.length;
		else if (name.startsWith("PRESET_") && Integer.parseInt(name.substring(7)) <= PRESETS.length) {
			mPreset = Integer.parseInt(name.substring(7)) - 1;
			mPlayState = "PLAY_STATE";
		}
	}
}
