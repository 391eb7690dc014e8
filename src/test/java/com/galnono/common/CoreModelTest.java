/*
 * Checks the core model that the application builds at start-up, under Robolectric. Each test
 * takes the application's IHMain and registers a Demo system through the same preference entries
 * its setup wizard writes. It then reloads the connectors and asserts on connectors, devices,
 * groups, preferences and licence state. Device and group lookups only succeed after addDemo,
 * because the devices exist only once performConnectorsReload has run.
 */
package com.galnono.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.PrefsCommon;
import com.galnono.common.connectors.ConnectorErrors;
import com.galnono.common.connectors.IHConn_Demo;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevDoor;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Observable;
import java.util.Observer;

/** The core model as the application creates it: connectors from the prefs, devices, commands. */
@RunWith(RobolectricTestRunner.class)
public class CoreModelTest {

	private GalnoNoApplication app;
	private IHMain ihm;

	@Before
	public void setUp() {
		// The cast relies on the manifest naming GalnoNoApplication as the application class;
		// Robolectric builds a new application for each test.
		app = (GalnoNoApplication) RuntimeEnvironment.getApplication();
		ihm = app.getIhMain();
	}

	/** Saves a Demo system the way its wizard does, then loads the devices as the screens do. */
	private ConnectorErrors addDemo(String connId) {
		// Each system has its own preferences file named after its connector id; the two-letter
		// prefix, "DE" in "DE_Home", selects the connector class, as connectorCodeAndUnitHelpers
		// shows.
		SharedPreferences.Editor ed = app.getSharedPreferences(connId, Context.MODE_PRIVATE).edit();
		ed.putString("pref_systemname", "Home");
		ed.putBoolean("pref_activated", true);
		// commit writes synchronously, so the values are already stored when the connector is
		// registered on the next line.
		ed.commit();
		assertEquals(PrefsCommon.ADDCONN_OK, PrefsCommon.addConnectorToPrefs(app, connId, false));
		// A ConnectorErrors of size zero is what callers check for a load with no errors.
		return ihm.performConnectorsReload();
	}

	@Test
	public void demoConnectorFromPrefsGivesItsDevices() {
		ConnectorErrors errors = addDemo("DE_Home");

		assertEquals(0, errors.size());
		assertEquals(1, ihm.getIHConnectors().size());
		assertTrue(ihm.getIHConnectors().get(0) instanceof IHConn_Demo);
		assertEquals("Home", ihm.getIHConnectors().get(0).getInstanceName());
		// Demo ids follow the pattern code_MO_D_n for devices and code_MO_G_n for groups, used
		// here as they stand.
		IHDevice d1 = ihm.findDeviceFromUniqueID("DE_MO_D_1");
		assertTrue(d1 instanceof DevSwitch);
		assertTrue(ihm.findDeviceFromUniqueID("DE_MO_D_24") instanceof DevDoor);
		assertNotNull(ihm.findGroupFromUniqueID("DE_MO_G_1"));
		assertTrue(d1.isMemberOf("DE_MO_G_1"));
		// getLastNbDevices keeps the count from the connector's last load; with a single connector
		// it must equal the model's whole device list.
		assertEquals(ihm.getDevices().size(), ihm.getIHConnectors().get(0).getLastNbDevices());
		// A successful reload leaves nothing pending, so the model does not ask for another one.
		assertFalse(ihm.shouldReloadConnectors());
	}

	@Test
	public void demoCommandsChangeTheDeviceState() {
		addDemo("DE_Home");
		// A one-element array, because the anonymous Observer can only capture effectively final
		// locals but still needs to increment the count.
		final int[] notified = {0};
		DevSwitch sw = (DevSwitch) ihm.findDeviceFromUniqueID("DE_MO_D_1");
		sw.addObserver(new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				notified[0]++;
			}
		});
		sw.setStatusFromUI(true);
		assertTrue(sw.getStatus());
		// One UI change gives exactly one observer notification.
		assertEquals(1, notified[0]);

		DevDimmer dimmer = (DevDimmer) ihm.findDeviceFromUniqueID("DE_MO_D_2");
		dimmer.setDimValueFromUI(40);
		assertEquals(Integer.valueOf(40), dimmer.getDimValue());

		// No fixed id is used for the shutter; the loop keeps the last DevShutter in the device
		// list, and the cast below throws if the Demo system has none.
		IHDevice shutter = null;
		for (IHDevice dev : ihm.getDevices()) {
			if (dev instanceof DevShutter) {
				shutter = dev;
			}
		}
		((DevShutter) shutter).setPositionFromUI(30);
		assertEquals(Integer.valueOf(30), ((DevShutter) shutter).getPosition());
	}

	@Test
	public void freeEditionKeepsOneObjectConnector() {
		addDemo("DE_Home");
		addDemo("DE_Second");
		// The full reload applies the free-edition limit across both activated object connectors.
		ihm.performIHMainReload();

		assertTrue(ihm.didLimitObject);
		assertEquals(1, ihm.getActiveObjectConnectorsCount());
		assertEquals(2, ihm.getObjectConnectorsCount());
		// The default passed to getBoolean is true, so false here proves the limit wrote the
		// deactivation into the second system's own file.
		assertFalse(app.getSharedPreferences("DE_Second", Context.MODE_PRIVATE).getBoolean("pref_activated", true));
	}

	@Test
	public void deletedSystemLeavesThePrefsAndTheModel() {
		addDemo("DE_Home");
		ihm.deleteSystem("DE_Home");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The id is removed from the list, which leaves an empty string rather than a missing key;
		// a missing key would return the null default.
		assertEquals("", prefs.getString("pref_connectors", null));
		assertEquals(0, ihm.getIHConnectors().size());
		assertNull(ihm.findDeviceFromUniqueID("DE_MO_D_1"));
		assertFalse(app.getSharedPreferences("DE_Home", Context.MODE_PRIVATE).contains("pref_systemname"));
	}

	@Test
	public void groupsToDisplayFollowTheUsageSettings() {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("HIDDEN_GROUPS", "[\"DE_MO_G_2\"]").putString("FIRST_GROUP", "DE_MO_G_3").commit();
		addDemo("DE_Home");

		java.util.List<com.galnono.common.groups.IHGroup> groups = ihm.getGroupsToDisplay();
		assertEquals("DE_MO_G_3", groups.get(0).getUniqueId());
		for (com.galnono.common.groups.IHGroup g : groups) {
			assertFalse(g.getUniqueId().equals("DE_MO_G_2"));
		}
	}

	@Test
	public void connectorsGoRemoteAwayFromTheHomeNetwork() {
		addDemo("DE_Home");
		assertFalse(ihm.isRemote());
		// the phone isn't on the home Wi-Fi that the settings name
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LOCAL_SSID", "HomeWifi").commit();
		// No reload is needed: the result changes as soon as the setting is written.
		assertTrue(ihm.isRemote());
	}

	@Test
	public void activationCodesAreRefusedAndTheFreeEditionStays() {
		// The initial values are the opposite of the expected ones, so the assertions prove that
		// the listener was called before checkActivationCode returned.
		final boolean[] answer = {true, false};
		com.galnono.common.config.LicenseManager.checkActivationCode(app, "me@example.com", "CODE",
				new com.galnono.common.config.CouponCheckListener() {
					@Override
					public void onCouponChecked(boolean result, boolean done, Integer errorCode) {
						answer[0] = result;
						answer[1] = done;
					}
				});
		assertFalse(answer[0]);
		assertTrue(answer[1]);
		assertFalse(com.galnono.common.config.LicenseManager.getInstance().isLicensed());
		// The free edition allows one connection, the same limit that
		// freeEditionKeepsOneObjectConnector sees.
		assertEquals(1, com.galnono.common.config.LicenseManager.getInstance().getMaxConnections());
	}

	@Test
	public void unitFormulaConvertsReadings() {
		Unit unit = new Unit(Unit.DATA_TYPE_TEMPERATURE);
		unit.setFormula("val*9/5+32");
		// 20 * 9 / 5 + 32 = 36 + 32 = 68.
		assertEquals(68.0, unit.convertValue(20.0), 1e-9);
		// A missing reading stays missing instead of being converted.
		assertNull(unit.convertValue(null));
		assertTrue(unit.testFormula("(val-32)*5/9"));

		unit.setFormula("val*(2");
		// The unbalanced parenthesis fails testFormula, yet setFormula above has accepted the
		// formula.
		assertFalse(unit.testFormula("val*(2"));
		// With an unusable formula, convertValue returns the reading unchanged: 20 stays 20.
		assertEquals(20.0, unit.convertValue(20.0), 1e-9);
	}

	@Test
	public void connectorCodeAndUnitHelpers() {
		assertEquals("DE", IHUtils.extractConnectorCode("DE_Home"));
		assertEquals(IHConn_Demo.class, IHMain.findConnectorClass("DE"));
		assertNull(IHMain.findConnectorClass("??"));
		// 20 °C gives 68 °F, and the opposite conversion gives 20 again.
		assertEquals(68.0, IHUtils.celsiusToFahrenheit(20.0), 1e-9);
		assertEquals(20.0, IHUtils.fahrenheitToCelsius(68.0), 1e-9);
	}
}
