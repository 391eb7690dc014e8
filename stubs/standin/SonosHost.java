/*
 * Stand-in for a Sonos speaker's UPnP services (HTTP, SOAP): /xml/device_description.xml,
 * /ZoneGroupTopology/Control (GetZoneGroupState: every speaker given to the constructor, one
 * zone each), /MediaRenderer/AVTransport/Control (GetTransportInfo, GetPositionInfo, Play, Pause,
 * Stop, Next, Previous, GetMediaInfo, SetAVTransportURI), /MediaRenderer/RenderingControl/Control
 * (GetVolume, SetVolume, GetMute, SetMute) and /MediaServer/ContentDirectory/Control (Browse FV:2:
 * two favourite radios). One instance per speaker; it keeps its play state, track or radio, play
 * position (moving while playing; a radio has no duration), volume and mute.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SonosHost extends StandInHandler {

	private static final String[][] TRACKS = {{"Clair de lune", "Debussy"}, {"Gymnopedie No.1", "Satie"}, {"Pavane", "Faure"}};
	private static final int[] SECONDS = {302, 185, 372};
	private static final Pattern ACTION = Pattern.compile("#(\\w+)\"?$");
	private static final String[][] FAVOURITES = {{"Radio Swiss Jazz", "x-sonosapi-stream:s6814?sid=254&amp;flags=8224&amp;sn=0"},
			{"FIP", "x-sonosapi-stream:s15200?sid=254&amp;flags=8224&amp;sn=0"}};

	private final String mRoom;
	private final String mUuid;
	private final String[] mMembers;
	private String mState = "STOPPED";
	private int mTrack;
	private long mPlayed;
	private long mSince = System.currentTimeMillis();
	private String mUri = "x-rincon-queue:queue#0";
	private int mVolume = 20;
	private boolean mMuted;

	/** members: "uuid|room|http://host:port" of every speaker of the household. */
	public SonosHost(String room, String uuid, String... members) {
		mRoom = room;
		mUuid = uuid;
		mMembers = members;
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/xml/device_description.xml")) {
			// Only the device type, a fixed friendly name, the room and the UDN are given; a Sonos
			// speaker's description also lists its model, services and embedded devices.
			reply(ex, 200, "text/xml", "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
					+ "<deviceType>urn:schemas-upnp-org:device:ZonePlayer:1</deviceType><friendlyName>127.0.0.1 - Sonos One</friendlyName>"
					+ "<roomName>" + mRoom + "</roomName><UDN>uuid:" + mUuid + "</UDN></device></root>");
			return;
		}
		String soapAction = String.valueOf(ex.getRequestHeaders().getFirst("SOAPACTION"));
		Matcher m = ACTION.matcher(soapAction);
		String body = body(ex);
		if (!m.find()) {
			reply(ex, 500, "text/xml", "");
			return;
		}
		String action = m.group(1);
		String out = call(path, action, body);
		if (out == null) {
			// This fault has no detail element, where a UPnP fault also carries a UPnPError with a
			// numeric errorCode.
			reply(ex, 500, "text/xml", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
					+ "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring></s:Fault></s:Body></s:Envelope>");
			return;
		}
		String type = soapAction.replaceAll("^\"?([^#]+)#.*$", "$1");
		reply(ex, 200, "text/xml; charset=\"utf-8\"", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + "Response xmlns:u=\"" + type
				+ "\">" + out + "</u:" + action + "Response></s:Body></s:Envelope>");
	}

	/** The favourite playing, or the queue's track. */
	private String title() {
		for (String[] f : FAVOURITES)
			if (f[1].replace("&amp;", "&").equals(mUri))
				return f[0];
		return TRACKS[mTrack][0];
	}

	/** The track's duration in seconds; 0 for a radio. */
	private int duration() {
		return mUri.startsWith("x-rincon-queue:") ? SECONDS[mTrack] : 0;
	}

	/** Milliseconds into the track: those played up to the last command, plus those since while it plays. */
	private long played() {
		return Math.min(mPlayed + (mState.equals("PLAYING") ? System.currentTimeMillis() - mSince : 0), duration() * 1000L);
	}

	private static String hms(long ms) {
		return String.format("%d:%02d:%02d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60);
	}

	private static String arg(String body, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
		return m.find() ? m.group(1) : null;
	}

	private static String escape(String xml) {
		return xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private String call(String path, String action, String body) {
		if (path.equals("/ZoneGroupTopology/Control") && action.equals("GetZoneGroupState")) {
			StringBuilder sb = new StringBuilder("<ZoneGroupState><ZoneGroups>");
			for (String member : mMembers) {
				String[] p = member.split("\\|");
				// Each speaker is its own one-member group here; a Sonos household can also put
				// several speakers in one group under one coordinator.
				sb.append("<ZoneGroup Coordinator=\"").append(p[0]).append("\" ID=\"").append(p[0]).append(":1\"><ZoneGroupMember UUID=\"")
						.append(p[0]).append("\" Location=\"").append(p[2]).append("/xml/device_description.xml\" ZoneName=\"")
						.append(p[1]).append("\"/></ZoneGroup>");
			}
			return "<ZoneGroupState>" + escape(sb.append("</ZoneGroups></ZoneGroupState>").toString()) + "</ZoneGroupState>";
		}
		if (path.equals("/MediaServer/ContentDirectory/Control") && action.equals("Browse") && "FV:2".equals(arg(body, "ObjectID"))) {
			StringBuilder sb = new StringBuilder("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:r=\"urn:schemas-rinconnetworks-com:"
					+ "metadata-1-0/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");
			for (int i = 0; i < FAVOURITES.length; i++)
				sb.append("<item id=\"FV:2/").append(i + 1).append("\" parentID=\"FV:2\"><dc:title>").append(FAVOURITES[i][0])
						.append("</dc:title><res protocolInfo=\"x-sonosapi-stream:*:*:*\">").append(FAVOURITES[i][1])
						.append("</res><r:resMD>").append(escape("<DIDL-Lite><item id=\"F00092020s\"><dc:title>" + FAVOURITES[i][0]
						+ "</dc:title></item></DIDL-Lite>")).append("</r:resMD></item>");
			return "<Result>" + escape(sb.append("</DIDL-Lite>").toString()) + "</Result><NumberReturned>" + FAVOURITES.length
					+ "</NumberReturned><TotalMatches>" + FAVOURITES.length + "</TotalMatches><UpdateID>1</UpdateID>";
		}
		if (path.equals("/MediaRenderer/AVTransport/Control")) {
			if (action.equals("GetMediaInfo"))
				return "<NrTracks>1</NrTracks><CurrentURI>" + escape(mUri) + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>";
			if (action.equals("SetAVTransportURI") && arg(body, "CurrentURI") != null) {
				mUri = arg(body, "CurrentURI").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
				mPlayed = 0;
				mSince = System.currentTimeMillis();
				return "";
			}
			if (action.equals("GetTransportInfo"))
				return "<CurrentTransportState>" + mState + "</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus>"
						+ "<CurrentSpeed>1</CurrentSpeed>";
			if (action.equals("GetPositionInfo"))
				return "<Track>" + (mTrack + 1) + "</Track><TrackDuration>" + hms(duration() * 1000L) + "</TrackDuration><TrackMetaData>"
						+ escape("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" "
						+ "xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"-1\" parentID=\"-1\"><dc:title>" + title()
						+ "</dc:title><dc:creator>" + TRACKS[mTrack][1] + "</dc:creator><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
						+ "</item></DIDL-Lite>") + "</TrackMetaData><RelTime>" + hms(played()) + "</RelTime>";
			mPlayed = played();
			mSince = System.currentTimeMillis();
			if (action.equals("Play") && "1".equals(arg(body, "Speed")))
				mState = "PLAYING";
			else if (action.equals("Pause"))
				mState = "PAUSED_PLAYBACK";
			else if (action.equals("Stop"))
				mState = "STOPPED";
			else if (action.equals("Next") || action.equals("Previous")) {
				mTrack = (mTrack + (action.equals("Next") ? 1 : TRACKS.length - 1)) % TRACKS.length;
				mPlayed = 0;
			} else
				return null;
			return "";
		}
		if (path.equals("/MediaRenderer/RenderingControl/Control") && "Master".equals(arg(body, "Channel"))) {
			if (action.equals("GetVolume"))
				return "<CurrentVolume>" + mVolume + "</CurrentVolume>";
			if (action.equals("GetMute"))
				return "<CurrentMute>" + (mMuted ? 1 : 0) + "</CurrentMute>";
			if (action.equals("SetVolume") && arg(body, "DesiredVolume") != null)
				mVolume = Integer.parseInt(arg(body, "DesiredVolume"));
			else if (action.equals("SetMute") && arg(body, "DesiredMute") != null)
				mMuted = arg(body, "DesiredMute").equals("1");
			else
				return null;
			return "";
		}
		return null;
	}
}
