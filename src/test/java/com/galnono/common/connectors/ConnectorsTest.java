package com.galnono.common.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.galnono.common.DetailedHAActivity;
import com.galnono.common.R;
import com.galnono.common.connectors.myfox.MyFoxLoginActivity;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevCounter;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevPlant;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevTeleInfo;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.widgets.IHWidget;
import com.galnono.common.widgets.WidgetManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;
import standin.CameraHost;
import standin.EedomusHost;
import standin.Hc2Host;
import standin.HueHost;
import standin.Ipx800Host;
import standin.KoubachiHost;
import standin.LightManagerHost;
import standin.MyFoxHost;
import standin.NetatmoHost;
import standin.Ipx800v4Host;
import standin.VeraHost;
import standin.ZiBaseHost;

/**
 * Each connector that "Add a home system" offers, added through its own wizard as a user does
 * against its stand-in host (stubs/standin): its devices show and a command reaches the host.
 */
@RunWith(StandInRunner.class)
public class ConnectorsTest {

	@Before
	public void startHosts() throws Exception {
		StandIns.start();
	}

	@After
	public void stopHosts() {
		StandIns.stop();
	}

	private static List<String> names(List<IHDevice> devices) {
		List<String> names = new ArrayList<String>();
		for (IHDevice d : devices)
			names.add(d.getName());
		return names;
	}

	static IHDevice named(List<IHDevice> devices, String name) {
		for (IHDevice d : devices)
			if (name.equals(d.getName()))
				return d;
		throw new AssertionError("no device " + name + " in " + names(devices));
	}

	@Test
	public void veraUI5Local() throws Exception {
		VeraHost vera = (VeraHost) StandIns.get("127.0.0.1", 3480);
		ConnectorWizard w = new ConnectorWizard(IHConn_Vera.class);
		// a typo in the account: no box found, Finish does nothing
		w.type(R.id.vera_wiz_login, "dmeo").type(R.id.vera_wiz_password, VeraHost.PASSWORD).next();
		assertEquals("", w.text(R.id.vera_wiz_ip));
		w.next();
		assertFalse(w.wizard.isFinishing());
		w.prev().type(R.id.vera_wiz_login, VeraHost.USER).next();
		assertEquals("127.0.0.1", w.text(R.id.vera_wiz_ip));
		w.next();
		assertTrue(w.wizard.isFinishing());

		List<IHDevice> devices = w.devices("VE_");
		assertTrue(names(devices).containsAll(java.util.Arrays.asList("Living room lamp", "Kitchen light", "Garden temperature")));
		DevSwitch lamp = (DevSwitch) named(devices, "Living room lamp");
		lamp.setStatusFromUI(true);
		ConnectorWizard.settle();
		assertEquals("1", vera.state(3, "Status"));
		((IHConn_VeraBase) lamp.getConnector()).refreshDevicesStatus();
		assertTrue(lamp.getStatus());
	}

	@Test
	public void veraUI5Remote() throws Exception {
		VeraHost vera = (VeraHost) StandIns.get("127.0.0.1", 3480);
		// away from home: no address, through the MiOS forward server
		ConnectorWizard w = new ConnectorWizard(IHConn_Vera.class);
		w.type(R.id.vera_wiz_login, VeraHost.USER).type(R.id.vera_wiz_password, VeraHost.PASSWORD).next();
		w.type(R.id.vera_wiz_ip, "").next();
		assertTrue(w.wizard.isFinishing());
		DevSwitch lamp = (DevSwitch) named(w.devices("VE_"), "Living room lamp");
		assertTrue(((IHConn_VeraBase) lamp.getConnector()).isRemoteImpl());
		lamp.setStatusFromUI(false);
		ConnectorWizard.settle();
		assertEquals("0", vera.state(3, "Status"));
	}

	@Test
	public void veraUI7AndUI6() throws Exception {
		VeraHost vera = (VeraHost) StandIns.get("127.0.0.1", 3480);
		ConnectorWizard w = new ConnectorWizard(IHConn_VeraUI6.class);
		// a wrong password: the auth server refuses, the wizard says so
		w.type(R.id.vera_wiz_login, VeraHost.USER).type(R.id.vera_wiz_password, "dmeo").next();
		assertTrue(ConnectorWizard.dialogText(), ConnectorWizard.dialogText().contains(w.wizard.getString(R.string.error_vera_loginpass)));
		ConnectorWizard.dialogOk();
		w.prev().type(R.id.vera_wiz_password, VeraHost.PASSWORD).next();
		assertEquals("127.0.0.1", w.text(R.id.vera_wiz_ip));
		// away from home: through the relay server
		w.type(R.id.vera_wiz_ip, "").next();
		assertTrue(w.wizard.isFinishing());
		DevSwitch lamp = (DevSwitch) named(w.devices("V6_"), "Living room lamp");
		lamp.setStatusFromUI(true);
		ConnectorWizard.settle();
		assertEquals("1", vera.state(3, "Status"));
	}

	@Test
	public void ipx800V3() throws Exception {
		ConnectorWizard w = new ConnectorWizard(IHConn_IPX800.class);
		// no address: the test of the second page fails and says so
		w.next();
		assertTrue(ConnectorWizard.dialogText().contains(w.wizard.getString(R.string.msg_ipx800connissue, "3.05.00")));
		ConnectorWizard.dialogOk();
		w.prev().type(R.id.ipx800_wiz_ip, "127.0.0.1:8800").next();
		assertTrue(ConnectorWizard.dialogText().contains(w.wizard.getString(R.string.msg_ipx800connok)));
		ConnectorWizard.dialogOk();
		w.next().next();
		assertTrue(w.wizard.isFinishing());
		List<IHDevice> devices = w.devices("X8_");
		assertTrue(names(devices).toString(), devices.size() >= 12);
		DevSwitch relay = (DevSwitch) named(devices, "led2");
		relay.setStatusFromUI(true);
		ConnectorWizard.settle();
		assertTrue(((Ipx800Host) StandIns.get("127.0.0.1", 8800)).relay(2));
	}

	@Test
	public void ipx800V4() throws Exception {
		ConnectorWizard w = new ConnectorWizard(IHConn_IPX800v4.class);
		// no address: the test of the second page fails and says so
		w.next();
		assertTrue(ConnectorWizard.dialogText().contains(w.wizard.getString(R.string.msg_ipx800v4connissue, IHConn_IPX800v4.minimumFirmwareVersion)));
		ConnectorWizard.dialogOk();
		w.prev().type(R.id.ipx800v4_wiz_ip, "127.0.0.1:8804").type(R.id.ipx800v4_wiz_apikey, Ipx800v4Host.KEY).next();
		assertTrue(ConnectorWizard.dialogText().contains(w.wizard.getString(R.string.msg_ipx800v4connok)));
		ConnectorWizard.dialogOk();
		w.next().next();
		assertTrue(w.wizard.isFinishing());
		List<IHDevice> devices = w.devices("X4_");
		assertTrue(names(devices).toString(), devices.size() >= 20);
		DevSwitch relay = (DevSwitch) named(devices, "R3");
		relay.setStatusFromUI(true);
		ConnectorWizard.settle();
		assertTrue(((Ipx800v4Host) StandIns.get("127.0.0.1", 8804)).relay(3));
	}

	@Test
	public void ecoDevices() throws Exception {
		ConnectorWizard w = new ConnectorWizard(IHConn_XEcoDevices.class);
		// no address: the test of the second page fails and says so
		w.next();
		assertTrue(ConnectorWizard.dialogText().contains(w.wizard.getString(R.string.msg_ecodevconnissue, "1.04.60")));
		ConnectorWizard.dialogOk();
		w.prev().type(R.id.ecodev_wiz_ip, "127.0.0.1:8808").next();
		ConnectorWizard.dialogOk();
		// counter 1 counts water
		w.select(R.id.ecodev_wiz_counter1, 1).next().next();
		assertTrue(w.wizard.isFinishing());
		List<IHDevice> devices = w.devices("XE_");
		assertEquals(names(devices).toString(), 3, devices.size());
		DevTeleInfo meter = (DevTeleInfo) named(devices, "TeleInfo 1");
		DevCounter water = (DevCounter) devices.get(2);
		// each reading of the box is read back: the counter goes up
		w.refresh();
		String total = water.getTotal();
		Double power = meter.getCurPower();
		assertEquals("012345678", meter.getHCHC());
		w.refresh();
		assertTrue(total + " then " + water.getTotal(), Long.parseLong(water.getTotal()) > Long.parseLong(total));
		// the meter's power (its PAPP tag) goes up with each reading too
		assertTrue(power + " then " + meter.getCurPower(), power != null && meter.getCurPower() > power);
	}

	@Test
	public void fibaroHC2() throws Exception {
		ConnectorWizard w = new ConnectorWizard(IHConn_HC2.class);
		// a wrong password: the box refuses and the wizard says so
		w.type(R.id.hc2_wiz_ip, "127.0.0.1:8802").type(R.id.hc2_wiz_login, Hc2Host.LOGIN)
				.type(R.id.hc2_wiz_password, "nimda").next();
		assertEquals(w.wizard.getString(R.string.msg_hc2authissue), w.text(R.id.hc2_found_serial));
		w.prev().type(R.id.hc2_wiz_password, Hc2Host.PASSWORD).next();
		assertEquals(Hc2Host.SERIAL, w.text(R.id.hc2_found_serial));
		w.next();
		assertTrue(w.wizard.isFinishing());
		List<IHDevice> devices = w.devices("HC_");
		assertTrue(names(devices).containsAll(java.util.Arrays.asList("Hall light", "Bedroom dimmer", "Hall temperature")));
		DevSwitch light = (DevSwitch) named(devices, "Hall light");
		light.setStatusFromUI(true);
		ConnectorWizard.settle();
		assertEquals("true", ((Hc2Host) StandIns.get("127.0.0.1", 8802)).value(10));
		// the first read after a command is skipped; the second shows the box's value
		w.refresh();
		w.refresh();
		assertTrue(light.getStatus());
		assertEquals(30, (int) ((DevDimmer) named(devices, "Bedroom dimmer")).getDimValue());
	}

	@Test
	public void eedomus() throws Exception {
		ConnectorWizard w = new ConnectorWizard(IHConn_eedomus.class);
		// a wrong password: the cloud refuses and the wizard says so
		w.type(R.id.eedomus_wiz_login, EedomusHost.LOGIN).type(R.id.eedomus_wiz_password, "omed").next();
		assertTrue(ConnectorWizard.dialogText().contains(w.wizard.getString(R.string.msg_eedomusconnissue)));
		ConnectorWizard.dialogOk();
		w.prev().type(R.id.eedomus_wiz_password, EedomusHost.PASSWORD).next();
		assertTrue(ConnectorWizard.dialogText().contains(EedomusHost.SERIAL));
		ConnectorWizard.dialogOk();
		w.next().next();
		assertEquals(EedomusHost.SERIAL, w.text(R.id.eedomus_wiz_serial));
		w.next();
		assertTrue(w.wizard.isFinishing());
		List<IHDevice> devices = w.devices("EE_");
		assertTrue(names(devices).toString(), names(devices).containsAll(
				java.util.Arrays.asList("Living room plug", "Living room temperature", "Garden temperature")));
		DevSwitch plug = (DevSwitch) named(devices, "Living room plug");
		plug.setStatusFromUI(true);
		ConnectorWizard.settle();
		assertEquals("100", ((EedomusHost) StandIns.get("m.eedomus.com", 443)).value(1001));
		w.refresh();
		assertTrue(plug.getStatus());
		// the plug's macro "Switch off" turns it off
		assertEquals("Switch off", plug.getCustomActions().get(0).getName());
		plug.launchCustomAction(plug.getCustomActions().get(0));
		ConnectorWizard.settle();
		assertEquals("0", ((EedomusHost) StandIns.get("m.eedomus.com", 443)).value(1001));
		// (the first change that the box tells after a command from the app is skipped as a bounce)
		w.refresh();
		w.refresh();
		assertFalse(plug.getStatus());
	}

	@Test
	public void ziBase() throws Exception {
		ZiBaseHost zibase = (ZiBaseHost) StandIns.get("zibase2.net", 443);
		ConnectorWizard w = new ConnectorWizard(IHConn_ZiBase.class);
		// a wrong password: the platform refuses and the wizard says so
		w.type(R.id.zibase_wiz_login, ZiBaseHost.LOGIN).type(R.id.zibase_wiz_password, "omed")
				.check(R.id.zibase_wiz_ismulti, true).next();
		assertTrue(ConnectorWizard.dialogText().contains(w.wizard.getString(R.string.msg_zibaseconnissue)));
		ConnectorWizard.dialogOk();
		w.prev().type(R.id.zibase_wiz_password, ZiBaseHost.PASSWORD).next();
		assertTrue(ConnectorWizard.dialogText().contains(ZiBaseHost.DEVICE));
		ConnectorWizard.dialogOk();
		w.next();
		assertTrue(w.text(R.id.zibase_wiz_name).contains(ZiBaseHost.DEVICE));
		w.next();
		assertTrue(w.wizard.isFinishing());
		List<IHDevice> devices = w.devices("ZB_");
		assertTrue(names(devices).toString(), names(devices).containsAll(
				java.util.Arrays.asList("Living room lamp", "Kitchen light", "Living room thermometer")));
		// at home: the box's LAN address that the platform gave, multi-box port
		DevSwitch lamp = (DevSwitch) named(devices, "Living room lamp");
		lamp.setStatusFromUI(true);
		ConnectorWizard.settle();
		assertTrue(zibase.isOn(3));
		w.refresh();
		assertTrue(lamp.getStatus());
	}

	@Test
	public void lightManager() throws Exception {
		ConnectorWizard w = new ConnectorWizard(IHConn_LightManager.class);
		// no address: the test finds no box and says so
		w.next();
		assertEquals(w.wizard.getString(R.string.msg_lightmanagerconnissue), w.text(R.id.lightmanager_found_name));
		w.prev().type(R.id.lightmanager_wiz_ip, "127.0.0.1:8806").next();
		assertEquals("localhost", w.text(R.id.lightmanager_found_name));
		w.next();
		assertTrue(w.wizard.isFinishing());
		List<IHDevice> devices = w.devices("LM_");
		assertTrue(names(devices).toString(), names(devices).containsAll(
				java.util.Arrays.asList("Floor lamp", "Ceiling light", "Bedroom shutter")));
		((DevSwitch) named(devices, "Floor lamp")).setStatusFromUI(true);
		ConnectorWizard.settle();
		assertEquals("on", ((LightManagerHost) StandIns.get("127.0.0.1", 8806)).state("11"));
		// the scene "Evening" lowers the bedroom shutter
		assertTrue(((DevScene) named(devices, "Evening")).launchSceneFromUI());
		assertEquals("down", ((LightManagerHost) StandIns.get("127.0.0.1", 8806)).state("13"));
	}

	@Test
	public void philipsHue() throws Exception {
		final HueHost hue = (HueHost) StandIns.get("127.0.0.1", 8807);
		ConnectorWizard w = new ConnectorWizard(IHConn_HUE.class);
		// the wizard asks to press the bridge's button, then finds the bridge
		ConnectorWizard.dialogOk();
		// Next before pressing the button: the wizard waits until the user presses it
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					// pressed at once
				}
				hue.pressLinkButton();
			}
		}.start();
		w.next();
		assertFalse(w.text(R.id.hue_wiz_user).isEmpty());
		w.next();
		assertTrue(w.wizard.isFinishing());
		List<IHDevice> devices = w.devices("HU_");
		assertTrue(names(devices).toString(), names(devices).containsAll(
				java.util.Arrays.asList("Hue lamp", "Hall bulb", "Desk lamp", "Hall sensor")));
		DevDimmer bulb = (DevDimmer) named(devices, "Hall bulb");
		bulb.setStatusFromUI(false);
		ConnectorWizard.settle();
		assertFalse(hue.isOn("2"));
		// dimmed to 40 %: the bridge keeps it, and it reads 40 % (the first read after a command is skipped)
		bulb.setDimValueFromUI(40);
		ConnectorWizard.settle();
		w.refresh();
		w.refresh();
		assertEquals(40, (int) bulb.getDimValue());
		// the scene "Relax" turns the desk lamp on
		DevMultiSwitch scenes = (DevMultiSwitch) named(devices, "Hue Global Scene");
		scenes.setStatusFromUI(scenes.getAvailableValues().get("abc123"));
		ConnectorWizard.settle();
		w.refresh();
		assertTrue(((DevSwitch) named(devices, "Desk lamp")).getStatus());
	}

	@Test
	public void koubachi() throws Exception {
		KoubachiHost koubachi = (KoubachiHost) StandIns.get("api.koubachi.com", 443);
		ConnectorWizard w = new ConnectorWizard(IHConn_Koubachi.class);
		// a wrong password: the cloud refuses and the wizard says so
		w.type(R.id.koubachi_wiz_login, KoubachiHost.EMAIL).type(R.id.koubachi_wiz_password, "omed").next();
		assertEquals(w.wizard.getString(R.string.msg_koubachiconnissue), w.text(R.id.koubachi_conn_message));
		w.prev().type(R.id.koubachi_wiz_password, KoubachiHost.PASSWORD).next();
		assertEquals("4242 (Demo)", w.text(R.id.koubachi_conn_message));
		w.next();
		assertTrue(w.wizard.isFinishing());
		DetailedHAActivity list = Robolectric.buildActivity(DetailedHAActivity.class).setup().get();
		List<IHDevice> devices = w.devices("KO_");
		assertEquals(java.util.Arrays.asList("Basil", "Ficus"), names(devices));
		DevPlant basil = (DevPlant) named(devices, "Basil");
		w.refresh();
		assertTrue(basil.getWaterAdvice().isPending());
		assertEquals(21.5, basil.getTempValue(), 0.01);
		// its row on the list screen warns that it needs water
		IHWidget row = WidgetManager.getWidgetManager(list).getListWidgetFromDevice(basil);
		row.setupWidget();
		assertEquals(View.VISIBLE, row.findViewById(R.id.icon_water_warning).getVisibility());
		// its soil moisture graph holds the sensor's readings, the last one as the row shows it
		List<java.util.Map.Entry<Long, Double>> moisture = ((IHConn_Koubachi) basil.getConnector()).getGraphableValues(
				basil, 14, new java.util.Date(System.currentTimeMillis() - 86400000L), new java.util.Date());
		assertTrue(moisture.toString(), moisture.size() > 1);
		assertEquals(basil.getHygroValue(), moisture.get(moisture.size() - 1).getValue(), 0.01);
		// the user says the plant was watered
		basil.launchCustomAction(basil.getCustomActions().get(0));
		ConnectorWizard.settle();
		assertEquals(java.util.Arrays.asList("11:water.performed"), koubachi.tasks);
		w.refresh();
		assertFalse(basil.getWaterAdvice().isPending());
		row.updateWidget();
		assertFalse(row.findViewById(R.id.icon_water_warning).getVisibility() == View.VISIBLE);
	}

	@Test
	public void netatmoThermostat() throws Exception {
		NetatmoHost netatmo = (NetatmoHost) StandIns.get("api.netatmo.net", 443);
		ConnectorWizard w = new ConnectorWizard(IHConn_NetatmoTherm.class);
		// a wrong password: no thermostat found
		w.type(R.id.netatmo_wiz_login, NetatmoHost.USER).type(R.id.netatmo_wiz_password, "omed").next();
		assertEquals("", w.text(R.id.netatmo_wiz_location));
		w.prev().type(R.id.netatmo_wiz_password, NetatmoHost.PASSWORD).next();
		assertEquals("FR", w.text(R.id.netatmo_wiz_location));
		w.next();
		assertTrue(w.wizard.isFinishing());
		List<IHDevice> devices = w.devices("NT_");
		assertEquals(java.util.Arrays.asList("Living room thermostat", "Bedroom thermostat"), names(devices));
		DevThermostat living = (DevThermostat) devices.get(0);
		w.refresh();
		assertEquals(19.5, living.getCurTemp(), 0.01);
		living.setSetPointFromUI(0, 21.0);
		ConnectorWizard.settle();
		assertEquals("manual 21.0", netatmo.setPoint("04:00:00:00:aa:01"));
		w.refresh();
		assertEquals(21.0, living.getSetPoint(0), 0.01);
		// its graph of the last two days has a point each half hour, the last one at the temperature shown
		List<java.util.Map.Entry<Long, Double>> temps = ((IHConn_NetatmoTherm) living.getConnector()).getGraphableValues(
				living, 1, new java.util.Date(System.currentTimeMillis() - 2 * 86400000L), new java.util.Date());
		assertTrue(temps.toString(), temps.size() >= 95);
		assertEquals(living.getCurTemp(), temps.get(temps.size() - 1).getValue(), 0.01);
	}

	/** The browser of the login page: posts its form and gives the answer's code, then its page or redirect. */
	private static String[] postForm(String url, String form) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(form.getBytes("UTF-8"));
		int code = c.getResponseCode();
		String page = code == 200 ? new String(c.getInputStream().readAllBytes(), "UTF-8") : c.getHeaderField("Location");
		c.disconnect();
		return new String[] { String.valueOf(code), page };
	}

	@Test
	public void myfox() throws Exception {
		MyFoxHost myfox = (MyFoxHost) StandIns.get("api.myfox.me", 443);
		ConnectorWizard w = new ConnectorWizard(IHConn_MyFox.class);
		// Authorize opens the Myfox login page in the app's browser
		w.click(R.id.but_authorize);
		org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(w.wizard).getNextStartedActivityForResult();
		android.app.Activity page = org.robolectric.Robolectric.buildActivity(MyFoxLoginActivity.class, login.intent).setup().get();
		ConnectorWizard.settle();
		android.webkit.WebView web = (android.webkit.WebView) page.findViewById(R.id.description);
		android.net.Uri authorize = android.net.Uri.parse(shadowOf(web).getLastLoadedUrl());
		assertEquals(MyFoxHost.CLIENT_ID, authorize.getQueryParameter("client_id"));
		// the user logs in on that page, once with a typo in the password
		String form = "client_id=" + MyFoxHost.CLIENT_ID + "&redirect_uri=" + java.net.URLEncoder.encode(
				authorize.getQueryParameter("redirect_uri"), "UTF-8") + "&state=" + authorize.getQueryParameter("state")
				+ "&username=" + java.net.URLEncoder.encode(MyFoxHost.EMAIL, "UTF-8") + "&password=";
		String action = authorize.getScheme() + "://" + authorize.getHost() + authorize.getPath();
		assertTrue(postForm(action, form + "omed")[1].contains("Wrong"));
		String[] back = postForm(action, form + MyFoxHost.PASSWORD);
		assertEquals("302", back[0]);
		// a code that another page sends the browser back with, without this request's state, is refused
		try {
			com.dalbevio.android.oauth2.WebApiHelper.getInstance().handleMyfoxAuthenticationResponse(
					back[1].replaceAll("state=[^&]*", "state=other"), null);
			fail("a code with another state was taken");
		} catch (Exception expected) {
			// the screen closes without linking the account
		}
		// the browser is sent back to the app, which gets its tokens
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back[1]));
		for (int i = 0; i < 200 && !page.isFinishing(); i++) {
			Thread.sleep(50);
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
		}
		shadowOf(w.wizard).receiveResult(login.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		w.next().next();
		assertTrue(w.wizard.isFinishing());
		List<IHDevice> devices = w.devices("MF_");
		assertTrue(names(devices).toString(), names(devices).containsAll(
				java.util.Arrays.asList("Lamp socket", "Heater socket", "Living room sensor")));
		((DevSwitch) named(devices, "Lamp socket")).setStatusFromUI(true);
		ConnectorWizard.settle();
		assertTrue(myfox.isOn("101"));
		// the scenario "Leaving home" turns the sockets off and arms the alarm
		assertTrue(((com.galnono.common.devices.DevScene) named(devices, "Leaving home")).launchSceneFromUI());
		assertFalse(myfox.isOn("101") || myfox.isOn("102"));
		w.refresh();
		assertEquals("armed", ((com.galnono.common.devices.DevAlarmState) named(devices, w.app.getString(R.string.alarm))).getStatus().getId());
	}

	/** Waits for a condition that the camera screens' threads fulfil. */
	private static boolean waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
		}
		return done.call();
	}

	@Test
	public void ipCamera() throws Exception {
		final CameraHost camera = (CameraHost) StandIns.get("127.0.0.1", 8091);
		ConnectorWizard w = new ConnectorWizard(IHConn_IPCam.class);
		w.type(R.id.ipcam_wiz_ipcamname, "Porch").next();
		// a typo in the snapshot address, seen and put right
		w.type(R.id.ipcam_wiz_imageurl, "http://127.0.0.1:8091/cgi-bin/snap.cgi").prev().next();
		w.type(R.id.ipcam_wiz_imageurl, "http://127.0.0.1:8091/cgi-bin/snapshot.cgi").next().next();
		assertTrue(w.wizard.isFinishing());
		List<IHDevice> devices = w.devices("IC_");
		assertEquals(1, devices.size());
		// the camera's viewer shows its snapshot
		android.content.Intent view = com.galnono.common.camera.CameraHelper.createCameraIntent(w.app, (DevCamera) devices.get(0));
		final android.app.Activity viewer = org.robolectric.Robolectric.buildActivity(
				com.galnono.common.camera.CameraSnapActivity.class, view).setup().visible().get();
		final android.widget.ImageView image = (android.widget.ImageView) viewer.findViewById(R.id.videoview);
		assertTrue(waitFor(new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				return image.getDrawable() != null;
			}
		}));
		assertTrue(camera.snapshots > 0);
	}

	@Test
	public void demoCamerasShowTheStandInCamera() throws Exception {
		final CameraHost camera = (CameraHost) StandIns.get("127.0.0.1", 8090);
		ConnectorWizard w = new ConnectorWizard(IHConn_Demo.class);
		w.next();
		DevCamera garden = (DevCamera) named(w.devices("DE_"), "Garden camera");
		assertEquals("http://127.0.0.1:8090/axis-cgi/mjpg/video.cgi?resolution=320x240", garden.getURL(true));
		// its viewer shows the camera's stream once its surface is there
		android.content.Intent view = com.galnono.common.camera.CameraHelper.createCameraIntent(w.app, garden);
		android.app.Activity viewer = org.robolectric.Robolectric.buildActivity(
				com.galnono.common.camera.CameraActivity.class, view).setup().visible().get();
		final com.galnono.common.camera.MjpegView video = (com.galnono.common.camera.MjpegView) viewer.findViewById(R.id.videoview);
		for (android.view.SurfaceHolder.Callback c : shadowOf(video).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(video.getHolder());
		assertTrue(waitFor(new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				return video.getLastFrame() != null;
			}
		}));
		assertEquals(320, video.getLastFrame().getWidth());
		assertEquals(1, camera.streams);
		viewer.finish();

		// its tile on the dashboard shows the camera's snapshot
		android.preference.PreferenceManager.getDefaultSharedPreferences(w.app).edit().putInt("EULA_VERSION", 1).commit();
		com.galnono.common.activities.DashboardActivity dashboard = org.robolectric.Robolectric.buildActivity(
				com.galnono.common.activities.DashboardActivity.class).setup().visible().get();
		ConnectorWizard.settle();
		dashboard.getCurrentPage().addDeviceWidget("widget_1", com.galnono.common.widgets.WidgetCameraDash.class, garden.getUniqueId());
		ConnectorWizard.settle();
		dashboard = org.robolectric.Robolectric.buildActivity(
				com.galnono.common.activities.DashboardActivity.class).setup().visible().get();
		ConnectorWizard.settle();
		final android.widget.ImageView tile = (android.widget.ImageView) dashboard.findViewById(R.id.img_camera);
		assertTrue(waitFor(new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				return tile.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
						&& ((android.graphics.drawable.BitmapDrawable) tile.getDrawable()).getBitmap().getWidth() == 320;
			}
		}));
		assertTrue(camera.snapshots > 0);
	}
}
