/*
 * Adds each cloud-account connector through its wizard and checks what the app then loads from the
 * host that StandIns serves for that service. Each test fetches its host by name and port, opens
 * the wizard with ConnectorWizard, and then either types the account into the page's text fields
 * with login or goes through the sign-in screen with signIn. It then calls ConnectorWizard.devices
 * with the connector's id prefix, which reloads the connectors and keeps the devices whose
 * connector id starts with that prefix. Most tests then assert names and values, and some send a
 * command and read back what the host recorded. The hosts run from before each test until after
 * it.
 */
package com.galnono.common.connectors;

import static com.galnono.common.connectors.ConnectorsTest.named;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.galnono.common.R;
import com.galnono.common.StartTest;
import com.galnono.common.common.oauth1.OAuth1Activity;
import com.galnono.common.connectors.oauth2.OAuthLoginActivity;
import com.galnono.common.devices.ADevFlexFitbitTracker;
import com.galnono.common.devices.DevAlarmState;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.DevMotion;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevMapGeneric;
import com.galnono.common.devices.DevPlant;
import com.galnono.common.devices.DevPlayer;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.DevTank;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.DevTrackerWeight;
import com.galnono.common.devices.IHDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;

import standin.FitbitHost;
import standin.FlowerPowerHost;
import standin.HeatzyHost;
import standin.JawboneHost;
import standin.NestHost;
import standin.NetatmoWeatherHost;
import standin.QivivoHost;
import standin.SpotifyHost;
import standin.WinkHost;
import standin.WithingsHost;
import standin.XeeHost;
import standin.ZipatoHost;
import standin.SomfyProtectHost;
import standin.StandIns;

/**
 * The JavaScript connectors of systems reached through a vendor's cloud account, each added through
 * its wizard (its sign-in included) against its stand-in host (stubs/standin): its devices show
 * with their values and, where the system takes commands, a command reaches the host.
 */
@RunWith(StandInRunner.class)
public class CloudConnectorsTest {

	/**
	 * Starts the hosts before each test, so they are already answering when the test body opens
	 * its wizard.
	 */
	@Before
	public void startHosts() throws Exception {
		StandIns.start();
	}

	/**
	 * Stops the hosts after each test, whether it passed or failed; the out-of-reach test also
	 * stops them itself, part way through.
	 */
	@After
	public void stopHosts() {
		StandIns.stop();
	}

	/** Types the texts in the fields of the wizard's page, in turn, and presses Next. */
	private static void login(ConnectorWizard w, String... texts) {
		// Collects the EditText views under the wizard's window in the order StartTest.find
		// returns them; each text is matched to a field by that position.
		List<View> fields = StartTest.find(w.wizard.getWindow().getDecorView(), EditText.class);
		// Texts fill the fields one by one from the first: fields past the last text keep what
		// they hold, and more texts than fields throws from fields.get.
		for (int i = 0; i < texts.length; i++)
			((EditText) fields.get(i)).setText(texts[i]);
		// ConnectorWizard.next clicks and then settles, so the caller can check isFinishing
		// straight after.
		w.next();
	}

	/**
	 * The wizard's OAuth step as the user goes through it: Authorize opens the sign-in screen on the
	 * service's authorize page, which sends the browser back to the redirect URI (with a code, or a
	 * verifier for OAuth 1.0a); the screen trades it for tokens and hands them to the wizard.
	 */
	private static void signIn(ConnectorWizard w) throws Exception {
		// Clicks each button whose label equals the authorize string; that click is expected to
		// start the sign-in screen for a result.
		for (View b : StartTest.find(w.wizard.getWindow().getDecorView(), Button.class))
			if (((Button) b).getText().toString().equals(w.app.getString(R.string.authorize)))
				b.performClick();
		// Robolectric records a started activity instead of launching it, so the test takes the
		// recorded Intent and builds the screen itself.
		Intent login = shadowOf(w.wizard).getNextStartedActivityForResult().intent;
		// The target class tells the two flows apart, and they hand the redirect to different
		// WebViewClient hooks below.
		boolean oauth1 = login.getComponent().getClassName().equals(OAuth1Activity.class.getName());
		Class<? extends Activity> cls = oauth1 ? OAuth1Activity.class : OAuthLoginActivity.class;
		// setup() takes the screen through creation and resume, so its own start-up code runs
		// before the WebView is polled.
		Activity screen = Robolectric.buildActivity(cls, login).setup().get();
		WebView web = (WebView) StartTest.find(screen.getWindow().getDecorView(), WebView.class).get(0);
		// Polls until the WebView has been given a URL, at most 200 times 25 ms apart (about 5
		// seconds plus looper work); idleMainLooper runs what was posted to the main thread in the
		// meantime.
		for (int i = 0; i < 200 && shadowOf(web).getLastLoadedUrl() == null; i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		// The WebView does no networking under Robolectric, so the test fetches the authorize URL
		// itself with HttpURLConnection.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// The redirect must not be followed: its Location header is the redirect URI that the
		// screen has to see, while following it would request that URI instead.
		page.setInstanceFollowRedirects(false);
		// Reading a header sends the request; back is null if the answer carries no Location.
		String back = page.getHeaderField("Location");
		page.disconnect();
		// OAuth 1.0a: the screen reads the verifier when a page at the redirect URI finishes
		// loading. OAuth 2: it catches the code when the WebView is about to go there.
		if (oauth1)
			shadowOf(web).getWebViewClient().onPageFinished(web, back);
		else
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back);
		// Waits, with the same budget as above, for the screen to finish once it has traded the
		// code or verifier for tokens.
		for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		// Both activities were built by hand, so the screen's result is not passed back on its
		// own; the wizard is given the screen's result code and Intent, matched to the recorded
		// request.
		ShadowActivity result = shadowOf(screen);
		shadowOf(w.wizard).receiveResult(login, result.getResultCode(), result.getResultIntent());
		// settle idles until the connectors' executor has been idle for three passes in a row, or
		// until 20 seconds have passed, so the wizard's steps after the tokens have run before
		// isFinishing is read.
		ConnectorWizard.settle();
		assertTrue("wizard done", w.wizard.isFinishing());
	}

	@Test
	public void fitbit() throws Exception {
		// The host's public fields give the values the devices must show, and expireTokens changes
		// which tokens it accepts.
		FitbitHost fitbit = (FitbitHost) StandIns.get("api.fitbit.com", 443);
		ConnectorWizard w = new ConnectorWizard(IHConn_FlexFitbitJS.class);
		signIn(w);

		// Reloads the connectors and keeps only the devices whose connector id starts with FF_.
		List<IHDevice> devices = w.devices("FF_");
		assertEquals(5, devices.size());
		ADevFlexFitbitTracker steps = (ADevFlexFitbitTracker) named(devices, "Steps");
		assertEquals(fitbit.steps, steps.getValue(), 0);
		assertEquals(10000, steps.getGoalValue(), 0);
		assertEquals(80, steps.getBatteryLevel());
		DevTrackerWeight weight = (DevTrackerWeight) named(devices, "Weight");
		assertEquals(72.5, weight.getValue(), 0.01);
		assertEquals(75, weight.getStartWeight(), 0.01);
		// Asks the device's connector for graph points from the epoch to now; the host's history
		// must yield exactly two.
		assertEquals(2, ((A_IHConn_Javascript) steps.getConnector()).getGraphableValues(steps, 21, new Date(0), new Date()).size());

		// the access token ends: the connector gets another with its refresh token
		fitbit.expireTokens();
		// devices reloads the connectors, so this read comes after the expiry and passes only if
		// the connector gets a new access token with its refresh token.
		steps = (ADevFlexFitbitTracker) named(w.devices("FF_"), "Steps");
		assertEquals(fitbit.steps, steps.getValue(), 0);
	}

	@Test
	public void flowerPower() throws Exception {
		FlowerPowerHost garden = (FlowerPowerHost) StandIns.get("api-flower-power-pot.parrot.com", 443);
		ConnectorWizard w = new ConnectorWizard(IHConn_FlowerPowerJS.class);
		// The account is typed on the wizard's page; there is no browser sign-in, and the wizard
		// ends on Next only if the host accepts the account.
		login(w, FlowerPowerHost.USER, FlowerPowerHost.PASSWORD);
		assertTrue(w.wizard.isFinishing());

		List<IHDevice> devices = w.devices("FP_");
		assertEquals(2, devices.size());
		DevPlant basil = (DevPlant) named(devices, "Basil");
		assertEquals(garden.moisture, basil.getHygroValue(), 0.01);
		assertEquals(22.5, basil.getTempValue(), 0.01);
		assertEquals("A0143D", basil.getSensorAttached());
		assertEquals(76, basil.getBatteryLevel());
	}

	@Test
	public void heatzyPilote() throws Exception {
		HeatzyHost heatzy = (HeatzyHost) StandIns.get("euapi.gizwits.com", 443);
		ConnectorWizard w = new ConnectorWizard(IHConn_HeatzyPiloteJS.class);
		login(w, HeatzyHost.USER, HeatzyHost.PASSWORD);
		assertTrue(w.wizard.isFinishing());

		List<IHDevice> devices = w.devices("HP_");
		assertEquals(2, devices.size());
		DevMultiSwitch heater = (DevMultiSwitch) named(devices, "Living room heater");
		assertEquals("Comfort", heater.getStatus().getName());
		assertEquals(4, heater.getAvailableValues().size());

		// the token has ended: the connector signs in again before the command
		heatzy.expireToken();
		// Available values are keyed by id. The command goes out after the token has ended, and
		// settle waits until it has reached the host.
		heater.setStatusFromUI(heater.getAvailableValues().get("fro"));
		ConnectorWizard.settle();
		assertEquals("fro", heatzy.modes.get("dvHz1"));
		// The same device object, not reloaded, now holds the id it was sent.
		assertEquals("fro", heater.getStatus().getId());
	}

	@Test
	public void jawbone() throws Exception {
		JawboneHost jawbone = (JawboneHost) StandIns.get("jawbone.com", 443);
		ConnectorWizard w = new ConnectorWizard(IHConn_JawboneJS.class);
		signIn(w);

		List<IHDevice> devices = w.devices("JB_");
		assertEquals(4, devices.size());
		ADevFlexFitbitTracker steps = (ADevFlexFitbitTracker) named(devices, "Steps");
		assertEquals(jawbone.steps, steps.getValue(), 0);
		assertEquals(10000, steps.getGoalValue(), 0);
		assertEquals(71.2, ((DevTrackerWeight) named(devices, "Weight")).getValue(), 0.01);
	}

	@Test
	public void somfyProtect() throws Exception {
		SomfyProtectHost somfy = (SomfyProtectHost) StandIns.get("api.myfox.io", 443);
		ConnectorWizard w = new ConnectorWizard(IHConn_MyfoxSecurityJS.class);
		signIn(w);

		List<IHDevice> devices = w.devices("MFS_");
		assertEquals(4, devices.size());
		DevAlarmState alarm = (DevAlarmState) named(devices, "Home");
		assertEquals("Disarmed", alarm.getStatus().getName());
		assertEquals(90, named(devices, "Hall motion").getBatteryLevel());
		DevCamera camera = (DevCamera) named(devices, "Living room camera");
		A_IHConn_Javascript conn = (A_IHConn_Javascript) camera.getConnector();
		// The snapshot is requested as the app would request it: the URL and the extra headers
		// both come from the connector, and getContentType sends the request.
		HttpURLConnection snapshot = (HttpURLConnection) new URL(conn.getCameraSnapshotURL(camera).getURI().toString()).openConnection();
		for (java.util.Map.Entry<String, String> h : conn.getCameraSnapshotHeaders(camera).entrySet())
			snapshot.setRequestProperty(h.getKey(), h.getValue());
		assertEquals("image/jpeg", snapshot.getContentType());

		alarm.setStatusFromUI(alarm.getAvailableValues().get("armed"), "");
		ConnectorWizard.settle();
		assertEquals("armed", somfy.securityLevel);
		// Read from a fresh load, so the motion sensor's armed flag reflects what the host reports
		// after the alarm level changed.
		assertTrue(((DevMotion) named(w.devices("MFS_"), "Hall motion")).isArmed());
	}

	@Test
	public void nest() throws Exception {
		NestHost nest = (NestHost) StandIns.get("developer-api.nest.com", 443);
		ConnectorWizard w = new ConnectorWizard(IHConn_NestJS.class);
		signIn(w);

		List<IHDevice> devices = w.devices("NS_");
		assertEquals(7, devices.size());
		DevThermostat living = (DevThermostat) named(devices, "Living room");
		assertEquals(19.5, living.getCurTemp(), 0.01);
		assertEquals(20.5, living.getSetPoint(0), 0.01);
		assertEquals("Heat", living.getMode().getName());
		DevCamera camera = (DevCamera) named(devices, "Garden camera");
		assertEquals("https://developer-api.nest.com/snapshot/cam1", camera.getSnapshotURL(true).getURI().toString());

		// Raises set point 0 to 21.5; the host records the target that the connector sends.
		living.setSetPointFromUI(0, 21.5);
		ConnectorWizard.settle();
		assertEquals(21.5, nest.livingTarget, 0.01);
	}

	@Test
	public void netatmo() throws Exception {
		NetatmoWeatherHost netatmo = (NetatmoWeatherHost) StandIns.get("api.netatmo.com", 443);
		ConnectorWizard w = new ConnectorWizard(IHConn_NetatmoJS.class);
		signIn(w);

		List<IHDevice> devices = w.devices("NM_");
		assertEquals(7, devices.size());
		DevTempHygro outdoor = (DevTempHygro) named(devices, "Outdoor");
		assertEquals(netatmo.outdoor, outdoor.getTempValue(), 0.01);
		assertEquals(74, outdoor.getBatteryLevel());
		assertEquals(14, ((DevWind) named(devices, "Anemometer")).getValue(), 0.01);

		// the access token has ended: the connector takes another and reads on
		netatmo.expireTokens();
		// As with the first service, the fresh load after the expiry passes only if the connector
		// renews its token.
		outdoor = (DevTempHygro) named(w.devices("NM_"), "Outdoor");
		assertEquals(netatmo.outdoor, outdoor.getTempValue(), 0.01);
	}

	@Test
	public void qivivo() throws Exception {
		QivivoHost qivivo = (QivivoHost) StandIns.get("data.qivivo.com", 443);
		ConnectorWizard w = new ConnectorWizard(IHConn_QivivoJS.class);
		signIn(w);

		List<IHDevice> devices = w.devices("QV_");
		assertEquals(4, devices.size());
		DevThermostat thermostat = (DevThermostat) named(devices, "Thermostat");
		assertEquals(20.4, thermostat.getCurTemp(), 0.01);
		assertEquals(19, thermostat.getSetPoint(0), 0.01);
		assertEquals("Eco", ((DevGenericSensor) named(devices, "Kitchen heater")).getValue());

		// The 21.0 chosen in the app must arrive as the host's order.
		thermostat.setSetPointFromUI(0, 21.0);
		ConnectorWizard.settle();
		assertEquals(21, qivivo.order, 0.01);
	}

	@Test
	public void spotify() throws Exception {
		SpotifyHost spotify = (SpotifyHost) StandIns.get("api.spotify.com", 443);
		ConnectorWizard w = new ConnectorWizard(IHConn_SpotifyJS.class);
		signIn(w);

		List<IHDevice> devices = w.devices("SP_");
		assertEquals(3, devices.size());
		DevPlayer speaker = (DevPlayer) named(devices, "Living room speaker");
		assertTrue(speaker.getStatusPlayer());
		assertEquals("Blue in Green", speaker.getTitle());
		assertEquals(35, speaker.getVolumeValue(), 0.01);
		assertEquals("Jazz evening", ((DevMultiSwitch) named(devices, "Playlists")).getStatus().getName());

		// After the Next action, the host's track index must read 1.
		speaker.sendActionToBox("Next");
		ConnectorWizard.settle();
		assertEquals(1, spotify.track);
	}

	@Test
	public void wink() throws Exception {
		WinkHost wink = (WinkHost) StandIns.get("api.wink.com", 443);
		ConnectorWizard w = new ConnectorWizard(IHConn_WinkJS.class);
		signIn(w);

		List<IHDevice> devices = w.devices("WK_");
		assertEquals(5, devices.size());
		DevDimmer porch = (DevDimmer) named(devices, "Porch light");
		assertTrue(porch.getStatus());
		assertEquals(60, porch.getDimValue().intValue());
		assertTrue(((DevLock) named(devices, "Front door lock")).getStatus());

		// The host stores brightness as a fraction, so 25 must arrive as 0.25 under the bulb's
		// path.
		porch.setDimValueFromUI(25);
		ConnectorWizard.settle();
		assertEquals(0.25, (Double) wink.readings.get("light_bulbs/101").get("brightness"), 0.001);
	}

	@Test
	public void withings() throws Exception {
		WithingsHost withings = (WithingsHost) StandIns.get("wbsapi.withings.net", 443);
		ConnectorWizard w = new ConnectorWizard(IHConn_WithingsJS.class);
		signIn(w);

		List<IHDevice> devices = w.devices("WT_");
		assertEquals(4, devices.size());
		assertEquals(71.9, ((DevTrackerWeight) named(devices, "Weight")).getValue(), 0.01);
		assertEquals(withings.steps, ((ADevFlexFitbitTracker) named(devices, "Steps")).getValue(), 0);
	}

	@Test
	public void withingsSignInClosesWhenTheServiceIsOutOfReach() throws Exception {
		ConnectorWizard w = new ConnectorWizard(IHConn_WithingsJS.class);
		// The hosts are stopped after the wizard opens and before Authorize is clicked, so the
		// sign-in screen's requests find nothing listening.
		StandIns.stop();
		for (View b : StartTest.find(w.wizard.getWindow().getDecorView(), Button.class))
			if (((Button) b).getText().toString().equals(w.app.getString(R.string.authorize)))
				b.performClick();
		// The screen is built directly from the recorded Intent; this flow expects the OAuth 1.0a
		// screen.
		Activity screen = Robolectric.buildActivity(OAuth1Activity.class,
				shadowOf(w.wizard).getNextStartedActivityForResult().intent).setup().get();
		for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(screen.isFinishing());
		// A screen that cannot reach the service must finish with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void xeeV3() throws Exception {
		XeeHost xee = (XeeHost) StandIns.get("cloud.xee.com", 443);
		ConnectorWizard w = new ConnectorWizard(IHConn_XeeJS.class);
		signIn(w);
		List<IHDevice> devices = w.devices("XEE_");
		assertEquals(6, devices.size());
		assertEquals(45.764, ((DevMapGeneric) named(devices, "City car")).getJson().getDouble("latitude"), 0.0001);
		assertEquals(42, ((DevTank) named(devices, "City car fuel")).getValue(), 0.01);
		// The host's odometer rounded to whole kilometres: for example, 12345.6 gives "12346 km".
		assertEquals(Math.round(xee.odometer) + " km", ((DevGenericSensor) named(devices, "City car odometer")).getValue());
	}

	@Test
	public void xeeV4() throws Exception {
		// No host object is fetched here, because only the values read back are checked.
		ConnectorWizard w = new ConnectorWizard(IHConn_XeeV4JS.class);
		signIn(w);
		List<IHDevice> devices = w.devices("XEEV4_");
		assertEquals(6, devices.size());
		assertEquals(77, ((DevTank) named(devices, "Van fuel")).getValue(), 0.01);
	}

	@Test
	public void zipabox() throws Exception {
		ZipatoHost zipato = (ZipatoHost) StandIns.get("my.zipato.com", 443);
		ConnectorWizard w = new ConnectorWizard(IHConn_ZipaboxJS.class);
		login(w, ZipatoHost.USER, ZipatoHost.PASSWORD);
		assertTrue(w.wizard.isFinishing());

		List<IHDevice> devices = w.devices("ZP_");
		assertEquals(3, devices.size());
		DevSwitch plug = (DevSwitch) named(devices, "Kitchen plug");
		assertEquals(false, plug.getStatus());
		assertEquals(20.5, ((DevTemperature) named(devices, "Hall sensor")).getValue(), 0.01);

		// The host keeps the command as the string "true" under the plug's id.
		plug.setStatusFromUI(true);
		ConnectorWizard.settle();
		assertEquals("true", zipato.values.get("a-plug"));
	}

	@Test
	public void zipaboxV2() throws Exception {
		// Both connector versions talk to the same host and are told apart by their id prefixes,
		// ZP_ and ZP2_.
		ZipatoHost zipato = (ZipatoHost) StandIns.get("my.zipato.com", 443);
		ConnectorWizard w = new ConnectorWizard(IHConn_ZipaboxV2JS.class);
		login(w, ZipatoHost.USER, ZipatoHost.PASSWORD);
		assertTrue(w.wizard.isFinishing());

		List<IHDevice> devices = w.devices("ZP2_");
		assertEquals(4, devices.size());
		DevDimmer light = (DevDimmer) named(devices, "Bedroom light");
		assertEquals(40, light.getDimValue().intValue());

		// The host keeps the new level as the string "75" under the light's id.
		light.setDimValueFromUI(75);
		ConnectorWizard.settle();
		assertEquals("75", zipato.values.get("a-dim"));
	}
}
