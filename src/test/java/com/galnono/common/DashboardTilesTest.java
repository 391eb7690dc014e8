/*
 * Drives the dashboard and list screens with a Demo system, as a user would. Its setUp reuses
 * StartTest's helpers to store the Demo preferences and mark the licence agreement as accepted.
 * Each test launches DashboardActivity, finds views by class in the window tree, clicks or changes
 * device values, and then checks what is shown. settle must follow every change the app handles on
 * its executor or through posted messages, before any view is asserted.
 */
package com.galnono.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.dashboards.AddDashWidgetDialog;
import com.galnono.common.dashboards.PlaceHolder;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.devices.DevWind;
import com.galnono.common.widgets.WidgetGenDigitalClockDash;
import com.galnono.common.widgets.UnitChangeDialog;
import com.galnono.common.widgets.WidgetTemperatureList;
import com.galnono.common.widgets.WidgetWindDash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Tiles of the dashboard with a Demo system: placed, shown and updated as a user sees them. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTilesTest {

	/**
	 * StartTest serves here as a helper object, not as a test; its setUp must run first because
	 * its helpers read its app field.
	 */
	private final StartTest start = new StartTest();

	@Before
	public void setUp() {
		start.setUp();
		start.configureDemo();
		// With EULA_VERSION at 1 the agreement dialog does not open, so it cannot be the latest
		// dialog that the tests fetch.
		PreferenceManager.getDefaultSharedPreferences(start.app).edit().putInt("EULA_VERSION", 1).commit();
	}

	@Test
	public void addWidgetDialogPlacesATile() {
		DashboardActivity activity = start.launch(null);
		View placeHolder = StartTest.find(activity.getWindow().getDecorView(), PlaceHolder.class).get(0);
		// The placeholder's parent carries the place key in its tag; the same key indexes the
		// page's widget definitions checked at the end.
		String place = ((View) placeHolder.getParent()).getTag().toString();
		placeHolder.performClick();
		AddDashWidgetDialog dialog = (AddDashWidgetDialog) ShadowDialog.getLatestDialog();
		// Lets the dialog's lists fill before their children are read.
		start.settle();
		ListView generic = (ListView) dialog.findViewById(R.id.listView_generic);
		// each generic tile is drawn as its preview; the digital clock is the second one
		assertTrue(generic.getChildCount() > 1);
		((ViewGroup) generic.getChildAt(1).findViewById(R.id.alfl)).getChildAt(0).performClick();
		start.settle();

		assertFalse(dialog.isShowing());
		assertEquals(1, StartTest.find(activity.getWindow().getDecorView(), WidgetGenDigitalClockDash.class).size());
		// The chosen tile is stored in the page definition under the place key that was clicked.
		assertEquals("WidgetGenDigitalClockDash",
				activity.getCurrentPage().getDashDefinition().getStaticDef().getWidgetDefs().get(place).wType);
	}

	@Test
	public void storedPagesThatCannotBeReadAreNotSavedOver() {
		// pages stored by a build that wrote the page's index as text
		String stored = "[{\"id\":\"p1\",\"name\":\"Home\",\"index\":\"first\"}]";
		SharedPreferences dash = start.app.getSharedPreferences("DASH", Context.MODE_PRIVATE);
		// The stored value is written before launch, so the activity reads it while it starts.
		dash.edit().putString("DASH_DEFS", stored).commit();
		DashboardActivity activity = start.launch(null);
		assertEquals(1, activity.getPages().size());
		// The stored text is unchanged after launch, so the pages that could not be read were not
		// written back over it.
		assertEquals(stored, dash.getString("DASH_DEFS", null));
	}

	@Test
	public void unitDialogStaysOpenOnAFormulaThatIsNotValid() {
		start.launch(null);
		// launch runs first so that the model and the Demo devices are loaded before the list
		// screen is built.
		DetailedHAActivity list = Robolectric.buildActivity(DetailedHAActivity.class).setup().visible().get();
		start.settle();
		WidgetTemperatureList row = (WidgetTemperatureList) StartTest.find(list.getWindow().getDecorView(),
				WidgetTemperatureList.class).get(0);
		// the row's configuration menu: Units
		for (DialogItem item : row.getConfigurationMenuItems())
			if (item.getName(list).equals(list.getString(R.string.menu_confunits)))
				item.onClick(list, row);
		UnitChangeDialog units = (UnitChangeDialog) ShadowDialog.getLatestDialog();
		// the first row's formula
		((EditText) StartTest.find(units.getWindow().getDecorView(), EditText.class).get(0)).setText("val*(2");
		// The positive button is pressed with a formula that fails Unit.testFormula.
		units.getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The dialog is still showing, so the invalid formula was refused rather than saved.
		assertTrue(units.isShowing());
	}

	@Test
	public void listRowsShowEachNewValueAtTheirSize() {
		start.launch(null);
		DetailedHAActivity list = Robolectric.buildActivity(DetailedHAActivity.class).setup().visible().get();
		start.settle();
		WidgetTemperatureList row = (WidgetTemperatureList) StartTest.find(list.getWindow().getDecorView(),
				WidgetTemperatureList.class).get(0);
		DevTemperature dev = (DevTemperature) row.getDevice();
		// -1 means that no height has been measured yet.
		int height = -1;
		for (int k = 0; k < 3; k++) {
			// Three new values, 20.0, 21.0 and 22.0, one for each pass.
			dev.setValue(20.0 + k);
			start.settle();
			TextSwitcher value = (TextSwitcher) row.findViewById(R.id.temperature_value);
			// Expected text: the value with one decimal in the default locale, followed by unit
			// 1's symbol.
			assertEquals(String.format("%.1f", 20.0 + k) + dev.getUnit(1).getValue(),
					((TextView) value.getCurrentView()).getText().toString());
			// each change shows the trend arrow, the first one too, whichever arrow the row showed before
			assertEquals(View.VISIBLE, row.findViewById(R.id.iconswitcher).getVisibility());
			// Measured at an exact width of 480 and an unbounded height; every pass must give the
			// first pass's height, so the row does not change size as values change.
			row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
			assertTrue(height == -1 || height == row.getMeasuredHeight());
			height = row.getMeasuredHeight();
		}
	}

	@Test
	public void windTileShowsADirectionReportedAfterNone() {
		DashboardActivity activity = start.launch(null);
		// Puts the wind device in place widget_1, as the add-widget dialog does.
		activity.getCurrentPage().addDeviceWidget("widget_1", WidgetWindDash.class, "DE_MO_D_27");
		start.settle();
		WidgetWindDash tile = (WidgetWindDash) StartTest.find(activity.getWindow().getDecorView(),
				WidgetWindDash.class).get(0);
		DevWind wind = (DevWind) tile.getDevice();
		TextView direction = (TextView) tile.findViewById(R.id.val_direction);
		// the box reports no direction, then one: the tile shows it again
		wind.setDirectionStr("");
		start.settle();
		// With no direction reported, the direction text is removed from the layout.
		assertEquals(View.GONE, direction.getVisibility());
		wind.setDirection(90.0);
		start.settle();
		assertEquals(View.VISIBLE, direction.getVisibility());
		// 90 degrees is shown as "E".
		assertEquals("E", direction.getText().toString());
	}
}
