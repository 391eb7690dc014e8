package com.galnono.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;

import com.decelect.ubiwizz.pairing.PairingEnoceanReceiverActivity;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.config.LicenseManager;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.pairing.PairingTypeSelectActivity;
import com.galnono.common.smartwatch.IHExtensionService;
import com.sonymobile.smartconnect.smartwatch2.SmartWatch2Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/** Jobs that reach an outside host or program: account server, watches, pairing screens, API server. */
@RunWith(RobolectricTestRunner.class)
public class AccountWatchTest {

	private final StartTest start = new StartTest();
	private GalnoNoApplication app;
	private ServiceController<IHExtensionService> watchService;

	@Before
	public void setUp() {
		start.setUp();
		app = (GalnoNoApplication) RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("EULA_VERSION", 1).commit();
	}

	@After
	public void tearDown() {
		// the licence set by a test lasts only for that test
		LicenseManager.getInstance().setSubscription(false, null, false);
	}

	/** Runs what the app's broadcast receivers started, as Android does, until nothing is left. */
	private void runWatchServices() {
		boolean started = true;
		for (int round = 0; round < 10 && started; round++) {
			start.settle();
			Intent intent = shadowOf(app).getNextStartedService();
			started = intent != null;
			while (intent != null) {
				if (watchService == null) {
					watchService = Robolectric.buildService(IHExtensionService.class, intent).create();
				}
				watchService.withIntent(intent).startCommand(0, 1);
				intent = shadowOf(app).getNextStartedService();
			}
		}
	}

	@Test
	public void smartWatchShowsADeviceListAndRunsADetailAction() {
		LicenseManager.getInstance().setSubscription(true, null, true);
		start.configureDemo();
		SmartWatch2Host host = SmartWatch2Host.start(app);
		host.requestRegistration();
		runWatchServices();
		assertEquals(IHExtensionService.EXTENSION_KEY, host.getRegistration().getAsString("extension_key"));

		host.startControl();
		runWatchServices();
		assertEquals(R.layout.smartwatch2_list, host.getLayout());
		// the first list's first switch, on its row
		int row = 0;
		while (!(app.getIhMain().findDeviceFromUniqueID(app.getIhMain().sw2lists.get(0).devices.get(row)) instanceof DevSwitch)) {
			row++;
		}
		DevSwitch sw = (DevSwitch) app.getIhMain().findDeviceFromUniqueID(app.getIhMain().sw2lists.get(0).devices.get(row));
		assertEquals(sw.getName(), host.getListItemText(row, R.id.notificationHeader));

		host.clickListItem(row);
		runWatchServices();
		assertEquals(sw.getName(), host.getText(R.id.title));
		host.clickObject(R.id.butOn);
		runWatchServices();
		assertTrue(sw.getStatus());
		assertEquals("ON", host.getText(R.id.curvalue));
	}

	@Test
	public void smartWatchExtensionDoesNotRegisterInTheFreeEdition() {
		SmartWatch2Host host = SmartWatch2Host.start(app);
		host.requestRegistration();
		runWatchServices();
		assertEquals(null, host.getRegistration());
	}

	@Test
	public void pairingScreensOpenWithTheirTypeAndReturn() {
		PairingTypeSelectActivity activity = Robolectric.buildActivity(PairingTypeSelectActivity.class).setup().get();
		ListView types = activity.findViewById(R.id.list);
		String[] screens = {"Receiver", "Emitter", "Receiver", "Receiver", "Receiver"};
		String[] kinds = {"enocean_rec", "enocean_emit", "ioemit", "iorec", "ovpemit"};
		for (int pos = 0; pos < screens.length; pos++) {
			types.performItemClick(null, pos, pos);
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals("com.decelect.ubiwizz.pairing.PairingEnocean" + screens[pos] + "Activity",
					next.getComponent().getClassName());
			PairingEnoceanReceiverActivity pairing = Robolectric.buildActivity(
					PairingEnoceanReceiverActivity.class, next).setup().get();
			if (!screens[pos].equals("Emitter")) {
				assertEquals(kinds[pos], pairing.getPairingType());
			}
			StartTest.find(pairing.getWindow().getDecorView(), Button.class).get(0).performClick();
			assertTrue(pairing.isFinishing());
			assertEquals(android.app.Activity.RESULT_OK, shadowOf(pairing).getResultCode());
		}
	}

	@Test
	public void apiServerServesOnlyWhenLicensed() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("APIHTTPSERVER_PORT", "" + port).commit();
		start.configureDemo();
		IHMain ihm = app.getIhMain();
		ihm.performIHMainReload();
		ihm.performConnectorsReload();
		URL url = new URL("http://127.0.0.1:" + port + "/TURN_ON?DEVICE_ID=DE_MO_D_1");

		ihm.startApiHTTPServer();
		try {
			url.openConnection().getInputStream().close();
			assertTrue("the free edition serves the API", false);
		} catch (ConnectException e) {
			// nothing listens
		}

		LicenseManager.getInstance().setSubscription(true, null, true);
		ihm.startApiHTTPServer();
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			assertEquals(200, conn.getResponseCode());
			Intent action = shadowOf(app).getNextStartedService();
			assertEquals("com.galnono.common.api.action.TURN_ON", action.getAction());
		} finally {
			ihm.stopApiHTTPServer();
		}
	}
}
