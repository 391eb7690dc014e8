package com.galnono.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.dashboards.AddDashWidgetDialog;
import com.galnono.common.dashboards.PlaceHolder;
import com.galnono.common.widgets.WidgetGenDigitalClockDash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Tiles of the dashboard with a Demo system: placed, shown and updated as a user sees them. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTilesTest {

	private final StartTest start = new StartTest();

	@Before
	public void setUp() {
		start.setUp();
		start.configureDemo();
		PreferenceManager.getDefaultSharedPreferences(start.app).edit().putInt("EULA_VERSION", 1).commit();
	}

	@Test
	public void addWidgetDialogPlacesATile() {
		DashboardActivity activity = start.launch(null);
		View placeHolder = StartTest.find(activity.getWindow().getDecorView(), PlaceHolder.class).get(0);
		String place = ((View) placeHolder.getParent()).getTag().toString();
		placeHolder.performClick();
		AddDashWidgetDialog dialog = (AddDashWidgetDialog) ShadowDialog.getLatestDialog();
		start.settle();
		ListView generic = (ListView) dialog.findViewById(R.id.listView_generic);
		// each generic tile is drawn as its preview; the digital clock is the second one
		assertTrue(generic.getChildCount() > 1);
		((ViewGroup) generic.getChildAt(1).findViewById(R.id.alfl)).getChildAt(0).performClick();
		start.settle();

		assertTrue(!dialog.isShowing());
		assertEquals(1, StartTest.find(activity.getWindow().getDecorView(), WidgetGenDigitalClockDash.class).size());
		assertEquals("WidgetGenDigitalClockDash",
				activity.getCurrentPage().getDashDefinition().getStaticDef().getWidgetDefs().get(place).wType);
	}
}
