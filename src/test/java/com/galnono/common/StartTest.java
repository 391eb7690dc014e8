/*
 * Tests the application's start-up and provides helpers that the other test classes reuse.
 * configureDemo writes a Demo system into the preferences and marks them dirty. launch builds
 * DashboardActivity from the package's launcher intent. settle alternates between waiting on
 * IHMain's executor and draining the main looper, and find walks a view tree by class. Tests write
 * their preferences before launch because the activity reads them while it starts; they often set
 * EULA_VERSION to 1 to skip the agreement.
 */
package com.galnono.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galnono.common.activities.AboutActivity;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.TutorialActivity;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.LightCardTheme;
import com.galnono.common.common.LiteLimitDialog;
import com.galnono.common.conf.PrefsActivity;
import com.galnono.common.config.LicenseManager;
import com.galnono.common.dashboards.PlaceHolderBlocked;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.widgets.WidgetSwitchDash;
import com.galnono.common.widgets.WidgetTemperatureDash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The start: the application, the launcher screen with its start-up chain, drawer and dashboard. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Package-private so that other test classes holding a StartTest can reach it; null until
	 * setUp has run.
	 */
	GalnoNoApplication app;

	@Before
	public void setUp() {
		app = (GalnoNoApplication) RuntimeEnvironment.getApplication();
	}

	void configureDemo() {
		app.getSharedPreferences("DE_Home", Context.MODE_PRIVATE).edit()
				.putString("pref_systemname", "Home").putBoolean("pref_activated", true).commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_connectors", "DE_Home").commit();
		// Marking the preferences dirty makes the next load rebuild the connectors from the
		// entries written above.
		IHMain.setPrefsDirty(true, app);
	}

	/** Starts the launcher screen as Android does, and lets its background loads finish. */
	DashboardActivity launch(Intent extra) {
		// The same intent the launcher sends, so the activity goes through its normal start-up
		// chain.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (extra != null) {
			// Extra values such as page_id are merged into the launcher intent, as in
			// givenPageOpens.
			intent.putExtras(extra);
		}
		ActivityController<DashboardActivity> ctrl = Robolectric.buildActivity(DashboardActivity.class, intent);
		DashboardActivity activity = ctrl.setup().visible().get();
		settle();
		return activity;
	}

	public static void settle() {
		// 20 rounds, each with a wait of up to 50 ms on the executor and then a drain of the main
		// looper. Background results posted to the main thread run, and any follow-up background
		// work gets another round. awaitTermination only returns early once the executor has
		// terminated, so a call can take about a second.
		for (int i = 0; i < 20; i++) {
			try {
				IHMain.getInstance().mIhExecutor.awaitTermination(50, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// Rethrown unchecked so that callers do not have to declare InterruptedException.
				throw new RuntimeException(e);
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Depth-first search that includes the root itself; the list is in pre-order and empty when
	 * nothing matches.
	 */
	public static List<View> find(View root, Class<?> cls) {
		List<View> res = new ArrayList<View>();
		if (cls.isInstance(root)) {
			res.add(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				res.addAll(find(((ViewGroup) root).getChildAt(i), cls));
			}
		}
		return res;
	}

	private void acceptEula() {
		// Assumes that the latest dialog is the agreement, shown as an AlertDialog with a positive
		// button.
		Dialog eula = ShadowDialog.getLatestDialog();
		((android.app.AlertDialog) eula).getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void applicationCreatesTheCore() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertNotNull(app.getIhMain());
		// The first start creates debugid, and the licence manager reports that same value as the
		// device id.
		assertTrue(prefs.contains("debugid"));
		assertEquals(prefs.getString("debugid", null), LicenseManager.getInstance().getDeviceHapiId());
		// first run: the settings' defaults are in place
		assertEquals("DASH", prefs.getString("APP_LAUNCHVIEW", null));
		assertTrue(app.getIhMain().ihInterstitialAd != null);
	}

	@Test
	public void firstStartRunsTheStartupChain() {
		DashboardActivity activity = launch(null);

		Dialog eula = ShadowDialog.getLatestDialog();
		assertTrue(eula.isShowing());
		// The title identifies the dialog as the agreement.
		assertEquals(app.getString(R.string.menu_eula), shadowOf(eula).getTitle().toString());
		acceptEula();
		// Accepting stores version 1, the value that other tests write beforehand to skip the
		// dialog.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("EULA_VERSION", 0));
		// After the agreement the start-up chain opens the tutorial; getNextStartedActivity also
		// removes it from the queue.
		assertEquals(TutorialActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// no system yet: the dashboard shows its empty places
		assertTrue(find(activity.getWindow().getDecorView(), com.galnono.common.dashboards.PlaceHolder.class).size() > 0);
	}

	@Test
	public void connectorErrorsArePoppedUp() {
		// an IPX800 at an address where nothing answers
		app.getSharedPreferences("X8_Box", Context.MODE_PRIVATE).edit()
				.putString("pref_systemname", "Box").putString("ipx800_ip", "127.0.0.1:9").commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_connectors", "X8_Box")
				.putInt("EULA_VERSION", 1).commit();
		launch(null);

		// the connector asks for its devices again: the reload's errors are shown
		app.getIhMain().getIHConnectors().get(0).setShouldReload(true);
		// The reload runs on the executor; settle waits for it and for the error popup that it
		// posts.
		settle();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.error), shadowOf(popup).getTitle().toString());
		String text = ((TextView) popup.findViewById(android.R.id.message)).getText().toString();
		// The message format is the system name, the connector type in parentheses, " : ", and
		// then the error text.
		assertEquals("Box (IPX800 V3) : Error getting config from IPX800", text);
	}

	@Test
	public void drawerEntriesOpenTheirScreens() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("EULA_VERSION", 1).commit();
		DashboardActivity activity = launch(null);
		ListView items = (ListView) find(activity.findViewById(R.id.navigation_view), ListView.class).get(0);

		// Parallel arrays: the k-th menu id should open the k-th screen.
		int[] ids = {R.id.menu_prefs, R.id.menu_about, R.id.menu_detailedha};
		Class<?>[] screens = {PrefsActivity.class, AboutActivity.class, DetailedHAActivity.class};
		for (int k = 0; k < ids.length; k++) {
			for (int pos = 0; pos < items.getAdapter().getCount(); pos++) {
				if (((MenuItem) items.getAdapter().getItem(pos)).getItemId() == ids[k]) {
					// The click is matched by the item's menu id; no row view is needed, so null
					// is passed.
					items.performItemClick(null, pos, ids[k]);
				}
			}
			// getNextStartedActivity removes the intent from the queue, so each pass sees only the
			// screen its own click started.
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(screens[k].getName(), next.getComponent().getClassName());
		}
		// the free edition shows the premium offer
		android.support.design.widget.NavigationView nav = activity.findViewById(R.id.navigation_view);
		// Without a licence the drawer offers the premium purchase.
		assertTrue(nav.getMenu().findItem(R.id.menu_billing).isVisible());
	}

	@Test
	public void networkStatePopup() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("EULA_VERSION", 1).commit();
		DashboardActivity activity = launch(null);
		shadowOf(activity).clickMenuItem(R.id.menu_networkstate);

		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.network_state), shadowOf(popup).getTitle().toString());
		String text = ((TextView) popup.findViewById(android.R.id.message)).getText().toString();
		// With no home network configured, the state reported is local.
		assertEquals(app.getString(R.string.network_state_local), text);
	}

	@Test
	public void themeSettingChangesTheScreens() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("APP_THEME", "LIGHTCARD")
				.putInt("EULA_VERSION", 1).commit();
		IHMain.setPrefsDirty(true, app);
		// The theme is read during the IHMain reload, which the dirty flag allows.
		app.getIhMain().performIHMainReload();
		assertTrue(app.getIhMain().mCurTheme instanceof LightCardTheme);

		DashboardActivity activity = launch(null);
		TypedValue bg = new TypedValue();
		activity.getTheme().resolveAttribute(android.R.attr.colorBackground, bg, true);
		TypedValue lightBg = new TypedValue();
		android.content.res.Resources.Theme light = app.getResources().newTheme();
		light.applyStyle(R.style.IHAppTheme_Light, true);
		light.resolveAttribute(android.R.attr.colorBackground, lightBg, true);
		// The launched screen's background colour must resolve to the colour of IHAppTheme_Light.
		assertEquals(lightBg.data, bg.data);
	}

	@Test
	public void dashboardShowsTheDemoWidgetsWithTheirValues() {
		configureDemo();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("EULA_VERSION", 1).commit();
		DashboardActivity activity = launch(null);
		// widgets placed as the add-widget dialog places them
		activity.getCurrentPage().addDeviceWidget("widget_1", WidgetSwitchDash.class, "DE_MO_D_1");
		activity.getCurrentPage().addDeviceWidget("widget_2", WidgetTemperatureDash.class, "DE_MO_D_8");
		settle();

		// a new start shows them from the saved dashboard
		activity = launch(null);
		View root = activity.getWindow().getDecorView();
		WidgetSwitchDash sw = (WidgetSwitchDash) find(root, WidgetSwitchDash.class).get(0);
		WidgetTemperatureDash temp = (WidgetTemperatureDash) find(root, WidgetTemperatureDash.class).get(0);
		DevSwitch d1 = (DevSwitch) app.getIhMain().findDeviceFromUniqueID("DE_MO_D_1");
		assertEquals(d1.getName(), ((TextView) sw.findViewById(R.id.device_name)).getText().toString());
		com.galnono.common.devices.DevTemperature d8 =
				(com.galnono.common.devices.DevTemperature) app.getIhMain().findDeviceFromUniqueID("DE_MO_D_8");
		String shown = ((TextView) temp.findViewById(R.id.val_temp)).getText().toString();
		// The value with one decimal comes first and the unit follows; on failure the assertion
		// message shows the actual text.
		assertTrue(shown, shown.startsWith(String.format("%.1f", d8.getValue())));
	}

	@Test
	public void givenPageOpens() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("EULA_VERSION", 1).commit();
		DashboardActivity activity = launch(null);
		activity.addPageForClass("Second", com.galnono.common.dashboards.pages.Page_2x2.class, true);
		// The page just added is at index 1, after the default page.
		String secondId = activity.getPages().get(1).getStaticDef().id;

		Intent extra = new Intent();
		extra.putExtra("page_id", secondId);
		activity = launch(extra);
		// The page_id extra makes the dashboard open on the page with that id instead of the first
		// one.
		assertEquals(1, activity.getCurrentPageIndex());
	}

	@Test
	public void blockedPlaceShowsTheFreeEditionLimit() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("EULA_VERSION", 1).commit();
		DashboardActivity activity = launch(null);
		// The free edition blocks some of the default page's places.
		List<View> blocked = find(activity.getWindow().getDecorView(), PlaceHolderBlocked.class);
		assertTrue(blocked.size() > 0);
		blocked.get(0).performClick();
		// Clicking a blocked place opens the free-edition limit dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof LiteLimitDialog);
		// the default page keeps six usable places
		assertEquals(6, find(activity.getWindow().getDecorView(), com.galnono.common.dashboards.PlaceHolder.class).size());
		// The seventh place, widget_7, is one of the blocked places.
		assertTrue(activity.getCurrentPage().isPlaceBlocked("widget_7"));
	}
}
