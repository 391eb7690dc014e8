/*
 * Exercises systems through their settings screen, their setup wizard and the home-network rule,
 * using StartTest as a helper. setUp marks the agreement as accepted so that no dialog covers
 * these screens. Each test writes its preferences, launches the dashboard so that the model is
 * loaded, opens the screen with the extras it expects, clicks, and then checks the preferences,
 * the connector list and the dialogs.
 */
package com.galnono.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.LiteLimitDialog;
import com.galnono.common.conf.DemoConfWizardActivity;
import com.galnono.common.conf.DemoPrefsFragment;
import com.galnono.common.conf.PrefsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

/** Systems in the settings: deleting one, re-running its wizard, its load errors, its home network. */
@RunWith(RobolectricTestRunner.class)
public class SystemsSettingsTest {

	private GalnoNoApplication app;
	/**
	 * A helper object whose setUp fills its app field, which launch and configureDemo need.
	 */
	private StartTest start = new StartTest();

	@Before
	public void setUp() {
		start.setUp();
		app = (GalnoNoApplication) RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("EULA_VERSION", 1).commit();
	}

	@Test
	public void deletingASystemFromItsSettingsScreen() {
		start.configureDemo();
		start.launch(null);
		Bundle args = new Bundle();
		args.putString("connid", "DE_Home");
		args.putString("shortname", "DE");
		args.putString("name", "Home");
		// EXTRA_SHOW_FRAGMENT opens the Demo system's settings directly, and the arguments name
		// the system by connid, shortname and name.
		Intent intent = new Intent(app, PrefsActivity.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, DemoPrefsFragment.class.getName())
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, intent).setup().visible().get();
		List<View> lists = StartTest.find(prefs.getWindow().getDecorView(), ListView.class);
		// The last ListView in the tree is the fragment's list; clicking its last entry leads to
		// the confirmation that is accepted below.
		ListView list = (ListView) lists.get(lists.size() - 1);
		int pos = list.getAdapter().getCount() - 1;
		list.performItemClick(null, pos, list.getAdapter().getItemId(pos));
		Dialog confirm = ShadowDialog.getLatestDialog();
		((AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_connectors", null));
		// The system's own preferences file is emptied, not only removed from pref_connectors.
		assertTrue(app.getSharedPreferences("DE_Home", Context.MODE_PRIVATE).getAll().isEmpty());
		assertEquals(0, app.getIhMain().getIHConnectors().size());
		// The settings screen closes itself after the deletion.
		assertTrue(prefs.isFinishing());
	}

	@Test
	public void wizardRerunKeepsTheOnlySystemOfTheFreeEdition() {
		start.configureDemo();
		start.launch(null);
		// The wizard is opened again for the id that is already registered.
		Intent intent = new Intent(app, DemoConfWizardActivity.class).putExtra("connid", "DE_Home").putExtra("shortname", "DE");
		DemoConfWizardActivity wizard = Robolectric.buildActivity(DemoConfWizardActivity.class, intent).setup().get();
		wizard.findViewById(R.id.btn_action_next).performClick();

		// Saving a system that is already counted does not trigger the free-edition limit.
		assertFalse(ShadowDialog.getLatestDialog() instanceof LiteLimitDialog);
		assertTrue(app.getSharedPreferences("DE_Home", Context.MODE_PRIVATE).getBoolean("pref_activated", false));
		assertTrue(wizard.isFinishing());
	}

	@Test
	public void loadErrorsArePoppedUpOnStart() throws Exception {
		// an IPX800 at an address where a server accepts and never answers
		final ServerSocket box = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread() {
			@Override
			public void run() {
				try {
					// Accepts one connection and never writes to it, so the client waits until its
					// time-out.
					box.accept();
				} catch (Exception e) {
					// closed by the test
				}
			}
		}.start();
		app.getSharedPreferences("X8_Box", Context.MODE_PRIVATE).edit().putString("pref_systemname", "Box")
				.putString("ipx800_ip", "127.0.0.1:" + box.getLocalPort()).commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_connectors", "X8_Box").commit();
		start.launch(null);
		// the box's 10 s time-out
		for (int i = 0; i < 15 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
			// Up to 15 rounds of settle, each taking about a second, while the progress dialog of
			// the load is still the latest dialog.
			start.settle();
		}
		// Closing the listening socket makes a pending accept throw, which ends the thread.
		box.close();

		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.error), shadowOf(popup).getTitle().toString());
		assertEquals("Box (IPX800 V3) : Error getting config from IPX800",
				((TextView) popup.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void homeNetworksKeepTheSystemsLocal() {
		start.configureDemo();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// A connected Wi-Fi network with the SSID "HomeNet" is simulated through Robolectric's
		// shadows.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(wifi).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Android requires location permission before an app can read the Wi-Fi SSID.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		DashboardActivity activity = start.launch(null);

		// at home the screen asks whether this is the local network: Yes
		activity.onChangeLogShown();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// After answering Yes, the current network "HomeNet" counts as local.
		assertFalse(app.getIhMain().isRemote());
		// the second home network counts as home too
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LOCAL_SSID", "Office")
				.putString("LOCAL_SSID2", "HomeNet").commit();
		assertFalse(app.getIhMain().isRemote());
		shadowOf(info).setSSID("Cafe");
		// An SSID that matches neither setting makes the systems remote.
		assertTrue(app.getIhMain().isRemote());
	}
}
