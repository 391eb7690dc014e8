/*
 * Runs two Robolectric tests against the real application object. The first registers a Weather
 * connector whose script cannot be loaded and checks the single error the connectors reload
 * returns. The second drives the Weather service end to end: the wizard with an empty and then a
 * filled API key, the saved device, its list row, the current and forecast screens, the units
 * setting, and finally an unreachable service. It borrows openWizard and reload from SmartCityTest
 * and fillAndGoOn from HomeSystemsTest. IHMain's singleton and the shared preferences carry over
 * between its steps, so each step works on the connector the previous one saved.
 */
package com.galnono.common.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.galnono.common.StartTest;
import com.galnono.common.DetailedHAActivity;
import com.galnono.common.R;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;
import com.galnono.common.conf.A_JSConnPrefsFragment;
import com.galnono.common.conf.PrefsActivity;
import com.galnono.common.devices.DevWeather;
import com.galnono.common.weather.DailyForecastActivity;
import com.galnono.common.weather.HourlyForecastActivity;
import com.galnono.common.weather.WeatherCurrentActivity;
import com.galnono.common.widgets.IHWidget;
import com.galnono.common.widgets.WidgetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The JavaScript connectors' engine, and the Weather service from its wizard to its screens. */
@RunWith(RobolectricTestRunner.class)
public class JsConnectorTest {

	/**
	 * The Robolectric application, cast to the app's own class; its IHMain and shared preferences
	 * are shared by all the steps of a test.
	 */
	private final GalnoNoApplication app = (GalnoNoApplication) RuntimeEnvironment.getApplication();

	@Test
	public void missingScriptIsReportedAsAConnectorError() {
		IHMain ihm = app.getIhMain();
		// The error's connectorName is asserted to be this stored name. So the preferences file
		// must be written under the same id that is passed to the connector below, before the
		// reload reads it.
		app.getSharedPreferences("WE_gone", Context.MODE_PRIVATE).edit().putString("pref_systemname", "Gone").commit();
		// Added straight to the connector list rather than through the wizard. The override points
		// the Weather connector at a script name that is expected not to exist, so its load fails.
		ihm.getIHConnectors().add(new IHConn_WeatherJS(ihm, "WE_gone") {
			@Override
			public String getJsFileName() {
				return "NoSuchConnector";
			}
		});

		ConnectorErrors errors = ihm.performConnectorsReload(true);
		// Exactly one error is expected, so only this connector may fail. The error carries the
		// connector type, the name stored above and the localized load-error message.
		assertEquals(1, errors.size());
		assertEquals("Weather", errors.get(0).connector);
		assertEquals("Gone", errors.get(0).connectorName);
		assertEquals(app.getString(R.string.error_js_connector_load), errors.get(0).errorMessage);
	}

	@Test
	public void weatherFromItsWizardToItsScreensAndSettings() throws Exception {
		standin.StandIns.start();
		try {
			// the API key left empty: the check says so and the wizard goes back to its fields
			A_JSConnConfWizardActivity wizard = SmartCityTest.openWizard(IHConn_WeatherJS.class);
			// Fields go in wizard order: name, then API key. An empty key makes the wizard show an
			// alert instead of finishing.
			HomeSystemsTest.fillAndGoOn(wizard, "Harbour", "");
			AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Please fill in: API key", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
			// Dismissing the alert with its neutral button goes back to the same fields, so the
			// second fill runs on the same wizard instance.
			error.getButton(Dialog.BUTTON_NEUTRAL).performClick();
			HomeSystemsTest.fillAndGoOn(wizard, "Harbour", "my-key");
			assertTrue(wizard.isFinishing());

			// reload asserts that the connectors reload reports no errors and returns the saved
			// Weather connector; its first device is the weather device.
			A_IHConn_Javascript conn = SmartCityTest.reload(IHConn_WeatherJS.class);
			DevWeather weather = (DevWeather) IHMain.getInstance().getDevicesFromConnector(conn).get(0);
			assertEquals("Harbour", weather.getName());
			// No units were entered in the wizard, so metric is the value the new device is
			// expected to start with.
			assertEquals("metric", weather.getWeatherUnits());

			// its row on the list screen opens the current weather, whose buttons open the hourly and daily forecasts
			DetailedHAActivity list = Robolectric.buildActivity(DetailedHAActivity.class).setup().get();
			IHWidget row = WidgetManager.getWidgetManager(list).getListWidgetFromDevice(weather);
			row.onItemClick(list);
			// Robolectric records the started intent instead of launching it, so the test builds
			// the current-weather screen from that intent itself.
			Intent opened = shadowOf(list).getNextStartedActivity();
			WeatherCurrentActivity current = Robolectric.buildActivity(WeatherCurrentActivity.class, opened).setup().get();
			// With metric units the screen shows the device's current value followed by degrees
			// Celsius.
			assertEquals(weather.getCurrentWeatherValue() + " °C",
					((TextView) current.findViewById(R.id.current_temperature)).getText().toString());
			// a reply without the sun's times shows them as N/A
			java.util.HashMap<Object, Object> noSun = new java.util.HashMap<Object, Object>(
					(java.util.Map<?, ?>) opened.getSerializableExtra("currentWeather"));
			// The currentWeather extra is a map. A copy without its sys entry gives a reply
			// lacking sunrise and sunset. The same intent, now carrying that copy, builds a second
			// screen, while the screen already built keeps its data.
			noSun.remove("sys");
			opened.putExtra("currentWeather", noSun);
			WeatherCurrentActivity noSunScreen = Robolectric.buildActivity(WeatherCurrentActivity.class, opened).setup().get();
			assertEquals("N/A", ((TextView) noSunScreen.findViewById(R.id.sunrise_value)).getText().toString());
			current.findViewById(R.id.hourly_forecast_button).performClick();
			HourlyForecastActivity hours = Robolectric.buildActivity(HourlyForecastActivity.class,
					shadowOf(current).getNextStartedActivity()).setup().get();
			assertEquals(8, ((ListView) hours.findViewById(R.id.main_list)).getAdapter().getCount());
			current.findViewById(R.id.daily_forecast_button).performClick();
			DailyForecastActivity days = Robolectric.buildActivity(DailyForecastActivity.class,
					shadowOf(current).getNextStartedActivity()).setup().get();
			assertEquals(7, ((ListView) days.findViewById(R.id.main_list)).getAdapter().getCount());

			// its settings screen changes the units
			Bundle args = new Bundle();
			// The fragment arguments name the connector by its unique id plus the short name WE.
			// PrefsActivity is opened on A_JSConnPrefsFragment through the standard
			// PreferenceActivity extras.
			args.putString("connid", conn.getUniqueId());
			args.putString("shortname", "WE");
			Intent prefs = new Intent(app, PrefsActivity.class);
			prefs.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, A_JSConnPrefsFragment.class.getName());
			prefs.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
			PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class, prefs).setup().get();
			ListPreference units = (ListPreference) ((PreferenceFragment) settings.getFragmentManager().getFragments().get(0))
					.findPreference("units");
			// ListPreference.setValue persists the value but does not call the change listener.
			// The reload below is what makes the connector and its new device pick up imperial.
			units.setValue("imperial");
			conn = SmartCityTest.reload(IHConn_WeatherJS.class);
			weather = (DevWeather) IHMain.getInstance().getDevicesFromConnector(conn).get(0);
			assertEquals("imperial", weather.getWeatherUnits());

			// the service out of reach: the user is told
			standin.StandIns.stop();
			SmartCityTest.reload(IHConn_WeatherJS.class);
			StartTest.settle();
			assertEquals("Weather : Could not reach the service.", ShadowToast.getTextOfLatestToast());
		} finally {
			standin.StandIns.stop();
		}
	}
}
