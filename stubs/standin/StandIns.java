/*
 * Stand-in host: one small server on 127.0.0.1 for the boxes, cameras and cloud services that
 * the connectors call. It listens on port 80 (HTTP), 443 (HTTPS, with the self-signed certificate
 * stubs/standin/standin.p12) and on every other port named below (HTTP), and hands each request
 * to the handler registered for its host name (the Host header) and port; the devices that speak
 * plain TCP, UDP or WebSocket have their own SocketStandIn on their port.
 * Host names fixed in the code reach it through stubs/standin/hosts (-Djdk.net.hosts.file) and the
 * runs trust its certificate (-Djavax.net.ssl.trustStore=stubs/standin/truststore.p12), see pom.xml.
 * A box whose address the user types in a wizard is 127.0.0.1 and the port of its stand-in.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {

	/** Every stand-in: its handler, then "host name" (ports 80 and 443) or "host name:port". */
	static void addAll() {
		add(new CameraHost(), "127.0.0.1:8090");
		add(new CameraHost(), "127.0.0.1:8091");
		add(new VeraHost(), "127.0.0.1:3480", "sta1.mios.com", VeraHost.FORWARD_SERVER, VeraHost.AUTH_SERVER,
				VeraHost.LOCATOR_SERVER, VeraHost.ACCOUNT_SERVER, VeraHost.DEVICE_SERVER);
		add(new Ipx800Host(), "127.0.0.1:8800");
		add(new Ipx800v4Host(), "127.0.0.1:8804");
		add(new EcoDevicesHost(), "127.0.0.1:8808");
		add(new Hc2Host(), "127.0.0.1:8802");
		add(new EedomusHost(), "m.eedomus.com", "127.0.0.1:8803");
		add(new ZiBaseHost(), "zibase.net", "zibase2.net", "127.0.0.1:8083");
		add(new LightManagerHost(), "127.0.0.1:8806");
		add(new HueHost(), "www.meethue.com", "127.0.0.1:8807");
		add(new KoubachiHost(), "api.koubachi.com");
		add(new NetatmoHost(), "api.netatmo.net");
		add(new MyFoxHost(), "api.myfox.me", "dev.myfox.me", "www.dashboard.example");
		add(new FitbitHost(), "www.fitbit.com", "api.fitbit.com");
		add(new FlowerPowerHost(), "api-flower-power-pot.parrot.com");
		add(new HeatzyHost(), "euapi.gizwits.com");
		add(new JawboneHost(), "jawbone.com");
		add(new SomfyProtectHost(), "accounts.somfy.com", "api.myfox.io");
		add(new NestHost(), "home.nest.com", "api.home.nest.com", "developer-api.nest.com");
		add(new NetatmoWeatherHost(), "api.netatmo.com");
		add(new QivivoHost(), "account.qivivo.com", "data.qivivo.com");
		add(new SpotifyHost(), "accounts.spotify.com", "api.spotify.com");
		add(new WinkHost(), "api.wink.com");
		add(new WithingsHost(), "oauth.withings.com", "wbsapi.withings.net");
		add(new XeeHost(), "cloud.xee.com", "api.xee.com");
		add(new ZipatoHost(), "my.zipato.com");
		// systems on the home network
		add(new BoseSoundtouchHost(), "127.0.0.1:8110");
		add(new EcoRT2Host(), "127.0.0.1:8111");
		add(new HarmonyHost(8088));
		add(new HomeeHost(7681));
		add(new HueBridgeHost(), "127.0.0.1:8092");
		add(new StandardSystemHost(), "127.0.0.1:8093");
		add(new JeedomHost(), "127.0.0.1:8094");
		add(new KodiHost(), "127.0.0.1:8095");
		add(new LegrandEcoCompteurHost(), "127.0.0.1:8096");
		add(new NexusNeroHost(), "127.0.0.1:3481");
		add(new NukiBridgeHost(), "127.0.0.1:8097");
		String[] household = {"RINCON_000E58A1B2C301400|Living Room|http://127.0.0.1:1400", "RINCON_000E58A1B2C401400|Kitchen|http://127.0.0.1:1401"};
		add(new SonosHost("Living Room", "RINCON_000E58A1B2C301400", household), "127.0.0.1:1400");
		add(new SonosHost("Kitchen", "RINCON_000E58A1B2C401400", household), "127.0.0.1:1401");
		add(new WizLightHost(38899, true, 80, 255, 0, 0));
		add(new WizLightHost(38900, false, 40, 0, 0, 255));
		add(new XiaomiGatewayHost(9898));
		add(new MusicCastHost(), "127.0.0.1:8098");
		add(new YeelightHost(55443, "Desk", true, 100, 0xff8000));
		add(new YeelightHost(55444, "", false, 30, 0x00ff00));
		add(new ZWayHost(), "127.0.0.1:8113");
		add(new TellStickHost(), "127.0.0.1:8099");
		add(new MusaicHost("Lounge", "5f2b7c1e-0001"), "127.0.0.1:8114");
		add(new MusaicHost("Bedroom", "5f2b7c1e-0002"), "127.0.0.1:8115");
		add(new LifxHost(), "api.lifx.com");
		// smart-city services
		add(new WeatherHost(), "api.openweathermap.org");
		add(new AirQualityHosts.AirNow(), "www.airnowapi.org");
		add(new AirQualityHosts.Airparif(), "api.airparif.fr");
		add(new AirQualityHosts.Eea(), "discomap.eea.europa.eu");
		add(new AirQualityHosts.Prevair(), "www.prevair.org");
		add(new BikeStationHosts.Gbfs(), "barcelona-sp.publicbikesystem.net", "gbfs.divvybikes.com", "gbfs.citibikenyc.com",
				"velib-metropole-opendata.smoove.pro");
		add(new BikeStationHosts.JcDecaux(), "api.jcdecaux.com");
		add(new BikeStationHosts.VeloBleu(), "www.velobleu.org");
		add(new BikeStationHosts.Star(), "data.explore.star.fr");
		add(new CarHosts.LyonParking(), "download.data.grandlyon.com");
		add(new CarHosts.RennesParking(), "data.rennesmetropole.fr");
		add(new CarHosts.ParisAutolib(), "opendata.paris.fr");
		add(new CarHosts.OpenChargeMap(), "api.openchargemap.io");
		add(new AccountServerHost(), "account.vendor.example");
		add(new AccountServerHost(), "configdev.vendor.example");
		add(new NewsletterHost(), "www.newsletter.example");
	}

	private static final Map<String, HttpHandler> HANDLERS = new LinkedHashMap<String, HttpHandler>();
	private static final List<HttpServer> SERVERS = new ArrayList<HttpServer>();
	private static final List<SocketStandIn> SOCKETS = new ArrayList<SocketStandIn>();
	private static final long BIND_WAIT_MS = 300000;

	private StandIns() {
	}

	/** Registers a handler for host names ("name" = ports 80 and 443) and "name:port" pairs. */
	public static void add(HttpHandler handler, String... hosts) {
		for (String h : hosts) {
			if (h.indexOf(':') < 0) {
				HANDLERS.put(h.toLowerCase() + ":80", handler);
				HANDLERS.put(h.toLowerCase() + ":443", handler);
			} else
				HANDLERS.put(h.toLowerCase(), handler);
		}
	}

	/** Registers a stand-in that speaks plain TCP, UDP or WebSocket on its own port. */
	public static void add(SocketStandIn socket) {
		SOCKETS.add(socket);
	}

	/** The handler of a host name and port, or null. */
	public static HttpHandler get(String host, int port) {
		return HANDLERS.get(host.toLowerCase() + ":" + port);
	}

	/** Starts the stand-ins (once; again after stop()). */
	public static synchronized void start() throws IOException {
		if (!SERVERS.isEmpty())
			return;
		HANDLERS.clear();
		SOCKETS.clear();
		addAll();
		TreeSet<Integer> ports = new TreeSet<Integer>();
		ports.add(80);
		ports.add(443);
		for (String key : HANDLERS.keySet())
			ports.add(Integer.valueOf(key.substring(key.lastIndexOf(':') + 1)));
		HttpHandler dispatch = new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String host = ex.getRequestHeaders().getFirst("Host");
				if (host == null)
					host = "127.0.0.1";
				if (host.startsWith("["))
					host = host.substring(0, host.indexOf(']') + 1);
				else if (host.indexOf(':') >= 0)
					host = host.substring(0, host.indexOf(':'));
				HttpHandler h = get(host, ex.getLocalAddress().getPort());
				try {
					if (h == null)
						StandInHandler.reply(ex, 404, "text/plain", "no stand-in for " + host + ":"
								+ ex.getLocalAddress().getPort());
					else
						h.handle(ex);
				} catch (RuntimeException e) {
					e.printStackTrace();
					StandInHandler.reply(ex, 500, "text/plain", String.valueOf(e));
				} finally {
					ex.close();
				}
			}
		};
		try {
			for (Integer port : ports) {
				HttpServer server = port == 443 ? https() : HttpServer.create();
				bind(server, port);
				server.createContext("/", dispatch);
				// a camera stream holds its thread
				server.setExecutor(Executors.newCachedThreadPool());
				server.start();
				SERVERS.add(server);
			}
			for (SocketStandIn socket : SOCKETS)
				socket.start();
		} catch (IOException e) {
			stop();
			throw e;
		}
	}

	/** Stops the stand-ins and frees their ports. */
	public static synchronized void stop() {
		for (HttpServer server : SERVERS)
			server.stop(0);
		SERVERS.clear();
		for (SocketStandIn socket : SOCKETS)
			socket.stop();
	}

	/** A port may be held for a while by another run on this machine: wait for it. */
	private static void bind(HttpServer server, int port) throws IOException {
		long end = System.currentTimeMillis() + BIND_WAIT_MS;
		while (true) {
			try {
				server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
				return;
			} catch (BindException e) {
				if (System.currentTimeMillis() > end)
					throw e;
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
	}

	private static HttpsServer https() throws IOException {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(dir() + "/standin.p12");
			try {
				ks.load(in, "standin".toCharArray());
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "standin".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create();
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			return server;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** The folder of the certificate and hosts file. */
	static String dir() {
		return System.getProperty("standin.dir", "stubs/standin");
	}
}
