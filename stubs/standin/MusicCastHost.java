/*
 * Stand-in for a Yamaha MusicCast device's Extended Control API (HTTP, JSON, under
 * /YamahaExtendedControl/v1/): system/getDeviceInfo, main/getStatus, main/setPower,
 * main/setVolume, main/setMute, netusb/getPlayInfo, netusb/setPlayback, netusb/getPresetInfo,
 * netusb/recallPreset. Two radio presets, which next and previous step through; it keeps the power,
 * volume, mute, playback and station.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class MusicCastHost extends StandInHandler {

	private static final String[] PRESETS = {"Jazz FM", "Classic Radio"};

	private boolean mOn = true;
	private int mVolume = 30;
	private boolean mMuted;
	private String mPlayback = "play";
	private int mPreset = 0;

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replace("/YamahaExtendedControl/v1/", "");
		Map<String, String> p = params(ex);
		String out = "";
		// main/setVolume reads only an integer, so the real API's volume=up or volume=down fails
		// here. main/setPower treats any value but "on", "toggle" included, as standby, whereas
		// the real API toggles.
		if (path.equals("system/getDeviceInfo"))
			out = ",\"model_name\":\"WX-030\",\"destination\":\"BG\",\"device_id\":\"00A0DED12345\"";
		else if (path.equals("main/getStatus"))
			out = ",\"power\":\"" + (mOn ? "on" : "standby") + "\",\"volume\":" + mVolume + ",\"mute\":" + mMuted
					+ ",\"max_volume\":60,\"input\":\"net_radio\"";
		else if (path.equals("netusb/getPlayInfo"))
			out = ",\"input\":\"net_radio\",\"playback\":\"" + mPlayback + "\",\"artist\":\"" + PRESETS[mPreset]
					+ "\",\"album\":\"\",\"track\":\"Morning show\",\"albumart_url\":\"/YamahaRemoteControl/AlbumART/AlbumART.jpg\"";
		else if (path.equals("netusb/getPresetInfo"))
			out = ",\"preset_info\":[{\"input\":\"net_radio\",\"text\":\"" + PRESETS[0] + "\"},{\"input\":\"net_radio\",\"text\":\""
					+ PRESETS[1] + "\"},{\"input\":\"unknown\",\"text\":\"\"}]";
		else if (path.equals("main/setPower") && p.containsKey("power"))
			mOn = p.get("power").equals("on");
		else if (path.equals("main/setVolume") && p.containsKey("volume"))
			mVolume = Integer.parseInt(p.get("volume"));
		else if (path.equals("main/setMute") && p.containsKey("enable"))
			mMuted = p.get("enable").equals("true");
		else if (path.equals("netusb/setPlayback") && p.containsKey("playback")) {
			if (p.get("playback").equals("next") || p.get("playback").equals("previous"))
				mPreset = (mPreset + (p.get("playback").equals("next") ? 1 : PRESETS.length - 1)) % PRESETS.length;
			else
				mPlayback = p.get("playback");
		} else if (path.equals("netusb/recallPreset") && p.containsKey("num") && Integer.parseInt(p.get("num")) <= PRESETS.length) {
			// The zone parameter that the real recallPreset takes is ignored here.
			mPreset = Integer.parseInt(p.get("num")) - 1;
			mPlayback = "play";
		} else {
			reply(ex, 200, "application/json", "{\"response_code\":3}");
			return;
		}
		reply(ex, 200, "application/json", "{\"response_code\":0" + out + "}");
	}
}
