package com.galnono.common.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceActivity;

import com.galnono.common.StartTest;
import com.galnono.common.DetailedHAActivity;
import com.galnono.common.R;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;
import com.galnono.common.conf.PrefsActivity;
import com.galnono.common.devices.DevGenericData;
import com.galnono.common.devices.DevMap;
import com.galnono.common.devices.DevOpenDataImage;
import com.galnono.common.devices.DevOpenDataWeb;
import com.galnono.common.devices.DevWeather;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.map.BaseMapSheetActivity;
import com.galnono.common.widgets.IHWidget;
import com.galnono.common.widgets.WidgetManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The smart-city services: each one added through "My smart city" and its wizard against its
 * stand-in (stubs/standin) gives its devices with values, which its refresh changes.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SmartCityTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> services() {
		// One row per service: the class, the wizard's text fields and the expected device count.
		// The {0} name makes each run show its class. An empty field array, as for Prevair, fills
		// nothing before going on.
		return Arrays.asList(new Object[][]{
				// service class, the wizard's text fields in their order, devices expected
				{IHConn_WeatherJS.class, new String[]{"Harbour", "my-key"}, 1},
				{IHConn_AirNowJS.class, new String[]{"20002", "my-key"}, 2},
				{IHConn_AirParifJS.class, new String[]{"75056", "my-key"}, 3},
				{IHConn_EuropeanJS.class, new String[]{"FR", "central, harbour"}, 2},
				{IHConn_PrevairJS.class, new String[]{}, 2},
				{IHConn_BarcelonaBicingJS.class, new String[]{"Central, Harbour"}, 3},
				{IHConn_ChicagoDivvyJS.class, new String[]{"Central, Harbour"}, 3},
				{IHConn_CitibikeNYJS.class, new String[]{"Central, Harbour"}, 3},
				{IHConn_LyonVeloVJS.class, new String[]{"my-key", "Central, Harbour"}, 3},
				{IHConn_NiceVeloBleuJS.class, new String[]{"Central, Harbour"}, 3},
				{IHConn_ParisVelibJS.class, new String[]{"Central, Harbour"}, 3},
				{IHConn_RennesVeloStarJS.class, new String[]{"Central, Harbour"}, 3},
				{IHConn_LyonParkingJS.class, new String[]{"Central, Harbour"}, 3},
				{IHConn_RennesParkingJS.class, new String[]{"Central, Harbour"}, 3},
				{IHConn_ParisAutolibJS.class, new String[]{"Central, Harbour"}, 3},
				{IHConn_OpenChargeMapJS.class, new String[]{"45.76", "4.84", "my-key"}, 4}});
	}

	private final Class<?> mService;
	private final String[] mFields;
	private final int mDevices;

	public SmartCityTest(Class<?> service, String[] fields, int devices) {
		mService = service;
		mFields = fields;
		mDevices = devices;
	}

	// In the test's sandbox (a parameterised runner's class rules also run outside it)
	@Before
	public void startHosts() throws Exception {
		standin.StandIns.start();
	}

	@After
	public void stopHosts() {
		standin.StandIns.stop();
	}

	/** Opens "My smart city" as the drawer does, taps "add a service" and picks the service: its wizard, started. */
	static A_JSConnConfWizardActivity openWizard(Class<?> service) {
		GalnoNoApplication app = (GalnoNoApplication) RuntimeEnvironment.getApplication();
		Intent prefs = new Intent(app, PrefsActivity.class);
		prefs.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, "com.galnono.common.conf.PrefsAddDataConnFragment");
		PrefsActivity activity = Robolectric.buildActivity(PrefsActivity.class, prefs).setup().get();
		android.preference.PreferenceFragment add =
				(android.preference.PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
		android.preference.Preference addService = add.findPreference("prefs_add_data_connector");
		// Calling the preference's click listener directly shows the service list as an
		// AlertDialog, which is then read back as the latest dialog.
		addService.getOnPreferenceClickListener().onPreferenceClick(addService);
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's ListView is found by walking its window's view tree. The row index is the
		// service's position in getDataConnectorsToDisplay, so the dialog must list services in
		// that order; a class missing from that list gives index -1.
		android.widget.ListView items = (android.widget.ListView) StartTest.find(list.getWindow().getDecorView(), android.widget.ListView.class).get(0);
		items.performItemClick(null, app.getIhMain().getDataConnectorsToDisplay().indexOf(service), 0);
		Intent wizard = shadowOf(activity).getNextStartedActivity();
		// setup() creates, starts and resumes the wizard, so callers get it ready for fillAndGoOn.
		return Robolectric.buildActivity(A_JSConnConfWizardActivity.class, wizard).setup().get();
	}

	/** The service's connector once the wizard has saved it and the app has reloaded. */
	static A_IHConn_Javascript reload(Class<?> service) {
		IHMain ihm = IHMain.getInstance();
		// IHMain is reloaded first so that it reads the connector the wizard saved. The connectors
		// reload that follows must return no errors.
		ihm.performIHMainReload();
		assertTrue(ihm.performConnectorsReload(true).isEmpty());
		// Compares classes with ==, so a subclass such as an anonymous override never matches. If
		// a service is saved twice, the first match in the list is returned.
		for (com.galnono.common.connectors.IHConnector conn : ihm.getIHConnectors())
			if (conn.getClass() == service)
				return (A_IHConn_Javascript) conn;
		throw new AssertionError("no " + service.getSimpleName() + " saved");
	}

	/**
	 * Gives one string per device type, or null when the device has no data; the test uses it both
	 * for the not-null check and to compare values before and after a refresh. A map whose JSON
	 * has fewer than 3 characters, such as [] with 2, counts as having no markers and gives null.
	 * Any other type falls through to the DevGenericData cast, which throws ClassCastException for
	 * an unrelated class.
	 */
	static String value(IHDevice dev) {
		if (dev instanceof DevMap) // its markers: every place of the service
			return ((DevMap) dev).getJson() != null && ((DevMap) dev).getJson().length() >= 3 ? dev.getParam("data") : null;
		if (dev instanceof DevWeather)
			return ((DevWeather) dev).getCurrentWeatherValue() + ((DevWeather) dev).getCurrentWeatherDescription();
		if (dev instanceof DevOpenDataWeb)
			return ((DevOpenDataWeb) dev).getURL();
		if (dev instanceof DevOpenDataImage)
			return ((DevOpenDataImage) dev).getPath();
		return ((DevGenericData) dev).getValue();
	}

	@Test
	public void addedThroughItsWizardShowsItsDevicesWithValues() throws Exception {
		A_JSConnConfWizardActivity wizard = openWizard(mService);
		HomeSystemsTest.fillAndGoOn(wizard, mFields);
		assertTrue(wizard.isFinishing());

		A_IHConn_Javascript conn = reload(mService);
		List<IHDevice> devices = IHMain.getInstance().getDevicesFromConnector(conn);
		assertEquals(mDevices, devices.size());
		List<String> before = new ArrayList<String>();
		for (IHDevice dev : devices) {
			// The device's id is the failure message, so the assertion names the device that has
			// no value.
			assertNotNull(dev.getUniqueId(), value(dev));
			before.add(value(dev));
			// 0.02 degrees of latitude is about 2.2 km. With 45.76 asked, latitudes from 45.74 to
			// 45.78 pass. Map devices are skipped.
			if (mService == IHConn_OpenChargeMapJS.class && !(dev instanceof DevMap)) // within the 2 km asked
				assertEquals(Double.parseDouble(mFields[0]), Double.parseDouble(dev.getParam("latitude")), 0.02);
		}

		// the refresh loop reads the service again: the values follow
		conn.startRefresh();
		// Advances the paused main looper by 600 ms, running the refresh work due in that window.
		// settle then lets the requests finish. stopRefresh comes before the values are read
		// again, so they cannot change during the comparison.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		StartTest.settle();
		conn.stopRefresh();
		List<String> after = new ArrayList<String>();
		for (IHDevice dev : devices)
			after.add(value(dev));
		// Prevair's values are expected to stay the same after a refresh, so only the other
		// services must show a change.
		if (mService != IHConn_PrevairJS.class)
			assertFalse(before.equals(after));

		// each has its row on the list screen and its tiles; a map's row's button opens the map with a marker for each place
		DetailedHAActivity list = Robolectric.buildActivity(DetailedHAActivity.class).setup().get();
		// Drains the intents started while the list screen was set up. This way
		// getNextStartedActivity below returns the map button's intent and not a leftover one.
		while (shadowOf(list).getNextStartedActivity() != null) {
			// the start-up chain's screens
		}
		for (IHDevice dev : devices) {
			IHWidget row = WidgetManager.getWidgetManager(list).getListWidgetFromDevice(dev);
			assertNotNull(dev.getUniqueId(), row);
			// Besides its list row, every device must offer at least one dashboard widget kind.
			assertFalse(dev.getUniqueId(), WidgetManager.getWidgetManager(list).getPossibleDashWidgetsForDevice(dev).isEmpty());
			if (dev instanceof DevMap) {
				// The row's views are set up first, so that its webpage button can be looked up
				// and clicked.
				row.setupWidget();
				row.findViewById(R.id.webpage_button).performClick();
				Intent intent = shadowOf(list).getNextStartedActivity();
				// The map screen's class is taken from the intent's component; the cast to a
				// BaseMapSheetActivity subclass is unchecked.
				BaseMapSheetActivity map = (BaseMapSheetActivity) Robolectric.buildActivity(
						(Class<? extends BaseMapSheetActivity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
				StartTest.settle();
				assertEquals(3, map.getMap().getMarkers().size());
			}
		}
	}
}
