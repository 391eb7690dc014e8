/*
 * Runs one parameterized Robolectric case per row of systems(): it opens the add-system wizard for
 * a connector class, submits wrong fields, expects an error dialog, then submits the right fields
 * and expects the wizard to finish. It then reloads the connector through SmartCityTest.reload,
 * renders every device with state() and matches the joined text against a regex. Last, it sends
 * one command through command(), reloads again and compares one device's rendered state with the
 * expected text. The helpers openWizard, fillAndGoOn, id, state, command, states and device are
 * static, and they share no state beyond IHMain's singleton and the hosts started by
 * standin.StandIns around each test.
 */
package com.galnono.common.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.StartTest;
import com.galnono.common.R;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;
import com.galnono.common.conf.PrefsActivity;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.DevGenericSensor;
import com.galnono.common.devices.DevLock;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevPlayer;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.interfaces.IDimmableDevice;
import com.galnono.common.devices.interfaces.IElecMeterDevice;
import com.galnono.common.devices.interfaces.ISimpleSensorDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The systems on the home network: each one added through "Add a home system" and its wizard
 * against its stand-in (stubs/standin), first with a wrong field, shows its devices with their
 * values; a command reaches the stand-in, whose new state a reload reads back.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HomeSystemsTest {

	/**
	 * The "{0}" name labels each case with its first element, the system class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> systems() {
		// Each row feeds the constructor in column order. The states string is a Java regex, so
		// "\\d+.0" in source matches one or more digits, then any character, then "0". A null
		// command and result mark a row where the test only checks that a second reload renders
		// different states.
		return Arrays.asList(new Object[][]{
				// system class, wrong fields, right fields, devices' states (a pattern), command "device=action" and its
				// device's state after (or "device=state" of another), or none for a meter: its states change
				{IHConn_BoseSoundtouchJS.class, new String[]{"127.0.0.1:9"}, new String[]{"127.0.0.1:8110"},
						"player=play 25 Radio Jazz, presets=1", "presets=pick 2", "2"},
				{IHConn_ECORT2JS.class, new String[]{"127.0.0.1:8111", "wrong"}, new String[]{"127.0.0.1:8111", "rt2-key"},
						"T1=1520.0, R1=off, R2=on", "R1=on", "on"},
				{IHConn_HarmonyJS.class, new String[]{"127.0.0.1:9"}, new String[]{"127.0.0.1"},
						"activity=-1, power=off", "activity=pick 32", "32"},
				{IHConn_HomeeJS.class, new String[]{"127.0.0.1", "homee-user", "wrong"}, new String[]{"127.0.0.1", "homee-user", "secret"},
						"1=on 60, 2=off, 3=19.5", "1=dim 30", "on 30"},
				{IHConn_HUEJS.class, new String[]{"127.0.0.1:8092"}, new String[]{"127.0.0.1:8092"},
						"l1=on #ff0000 100, l2=off 50, sAb12=scene", "l1=color ff00ff00", "on #00ff00 100"},
				{IHConn_ISSJS.class, new String[]{"127.0.0.1:8093/api", "iss", "wrong"}, new String[]{"127.0.0.1:8093/api", "iss", "secret"},
						"sw1=on, dim1=off 0, sh1=100, t1=20.5, sc1=scene", "sh1=position 40", "40"},
				{IHConn_JeedomJS.class, new String[]{"127.0.0.1:8094", "wrong"}, new String[]{"127.0.0.1:8094", "jeedom-key"},
						"10=on 40, 11=off, 12=21.5", "10=dim 70", "on 70"},
				{IHConn_KodiJS.class, new String[]{"127.0.0.1:8095", "kodi", "bad"}, new String[]{"127.0.0.1:8095", "kodi", "1234"},
						"player=play 40 So What 9:22, playlist=0", "playlist=pick 2", "2"},
				{IHConn_MusaicJS.class, new String[]{"127.0.0.1:8114, 127.0.0.1:9"}, new String[]{"127.0.0.1:8114, 127.0.0.1:8115/description.xml"},
						"m0=pause 20 Clair de lune 5:02, m1=pause 20 Clair de lune 5:02", "m1=Play", "play 20 Clair de lune 5:02"},
				{IHConn_LegrandEcoCJS.class, new String[]{"127.0.0.1:9"}, new String[]{"127.0.0.1:8096"},
						"data1=1200.0, data2=0.0, data3=350.0, data4=\\d+.0, data5=42.0, data6=15\\d\\d.25, data7=3\\d\\d.5", null, null},
				{IHConn_NexusNeroJS.class, new String[]{"127.0.0.1:9"}, new String[]{"127.0.0.1:3481"},
						"5=off 0, 6=on, 7=locked, 8=19.8, s3=scene", "6=off", "off"},
				{IHConn_NukiJS.class, new String[]{"127.0.0.1:8097", "bad"}, new String[]{"127.0.0.1:8097", "nuki-token"},
						"101=locked, 102=unlocked", "101=unlock", "unlocked"},
				{IHConn_SonosJS.class, new String[]{"127.0.0.1, 127.0.0.1:9"}, new String[]{"127.0.0.1, 127.0.0.1:1401"},
						"p0=pause 20 Clair de lune 5:02, p0fav=, p1=pause 20 Clair de lune 5:02, p1fav=", "p1fav=pick 1", "p1=play 20 FIP"},
				{IHConn_SonosJS.class, new String[]{"127.0.0.1, 127.0.0.1:9"}, new String[]{"127.0.0.1, 127.0.0.1:1401"},
						"p0=pause 20 Clair de lune 5:02, p0fav=, p1=pause 20 Clair de lune 5:02, p1fav=", "p0=Previous", "pause 20 Pavane 6:12"},
				{IHConn_SonosV2JS.class, new String[]{"127.0.0.1:9"}, new String[]{"127.0.0.1"},
						"RINCON000E58A1B2C301400=pause 20 Clair de lune 5:02, RINCON000E58A1B2C301400fav=, "
								+ "RINCON000E58A1B2C401400=pause 20 Clair de lune 5:02, RINCON000E58A1B2C401400fav=",
						"RINCON000E58A1B2C401400=volume 35", "pause 35 Clair de lune 5:02"},
				{IHConn_WizJS.class, new String[]{"127.0.0.1, 127.0.0.1:9"}, new String[]{"127.0.0.1, 127.0.0.1:38900"},
						"w0=on #ff0000 80, w1=off #0000ff 40", "w1=on", "on #0000ff 40"},
				{IHConn_XiaomiGatewayJS.class, new String[]{"127.0.0.1:9", "0987654321qwerty"}, new String[]{"127.0.0.1", "0987654321qwerty"},
						"158d0001=on, 158d0002=21.5, 158d0003=closed", "158d0001=off", "off"},
				{IHConn_YamahaMusicCastJS.class, new String[]{"127.0.0.1:9"}, new String[]{"127.0.0.1:8098"},
						"player=play 50 Morning show, power=on, presets=1", "player=Pause", "pause 50 Morning show"},
				{IHConn_YamahaMusicCastJS.class, new String[]{"127.0.0.1:9"}, new String[]{"127.0.0.1:8098"},
						"player=play 50 Morning show, power=on, presets=1", "presets=pick 2", "2"},
				{IHConn_YeeLightJS.class, new String[]{"127.0.0.1, 127.0.0.1:9"}, new String[]{"127.0.0.1, 127.0.0.1:55444"},
						"y0=on #ff8000 100, y1=off #00ff00 30", "y0=dim 40", "on #ff8000 40"},
				{IHConn_ZWayJS.class, new String[]{"127.0.0.1:8113", "admin", "wrong"}, new String[]{"127.0.0.1:8113", "admin", "zway-pass"},
						"ZWayVDev_zway_2-0-37=on, ZWayVDev_zway_3-0-38=on 40, ZWayVDev_zway_4-0-49-1=21.3, LightScene_12=scene",
						"LightScene_12=scene", "ZWayVDev_zway_2-0-37=off"},
				{IHConn_TellStickJS.class, new String[]{"127.0.0.1:8099"}, new String[]{"browse:http://127.0.0.1:8099/api/authorize?token=5f1c0a8e9b7d4e2f"},
						"d1=off, d2=on 50, s7=4.5", "d1=on", "on"},
				{IHConn_LifxJS.class, new String[]{"bad-token"}, new String[]{"lifx-token"},
						"ld073d5000001=on #0000ff 80, ld073d5000002=off 25, s8d3c4a21=scene", "s8d3c4a21=scene", "ld073d5000002=on 50"}});
	}

	/**
	 * The connector class whose wizard is opened and whose devices are read back.
	 */
	private final Class<?> mSystem;
	/**
	 * Values typed into the first wizard page, by position, that must produce the error dialog.
	 */
	private final String[] mWrong;
	private final String[] mFields;
	/**
	 * Regex that the whole output of states(conn) must match, in the order getDevicesFromConnector
	 * returns the devices.
	 */
	private final String mStates;
	/**
	 * Either "deviceId=action" or null; split on "=" in the test, so neither side may contain "=".
	 */
	private final String mCommand;
	/**
	 * Expected state() text of the commanded device, or "otherId=state" to check a different
	 * device, as in the Sonos favourites row where picking on p1fav is read back on p1.
	 */
	private final String mAfter;

	/**
	 * Receives one row of systems(), in the same order as its columns.
	 */
	public HomeSystemsTest(Class<?> system, String[] wrong, String[] fields, String states, String command, String after) {
		mSystem = system;
		mWrong = wrong;
		mFields = fields;
		mStates = states;
		mCommand = command;
		mAfter = after;
	}

	// in the test's sandbox: the runner would also run class-level set-ups outside it
	@Before
	public void startHosts() throws Exception {
		standin.StandIns.start();
	}

	@After
	public void stopHosts() {
		standin.StandIns.stop();
	}

	/** Opens the systems' settings as the drawer does (with none yet, "Add a home system" opens) and picks one. */
	static A_JSConnConfWizardActivity openWizard(Class<?> system) {
		// The cast assumes the test application is GalnoNoApplication; getIhMain() below needs it.
		GalnoNoApplication app = (GalnoNoApplication) RuntimeEnvironment.getApplication();
		Intent prefs = new Intent(app, PrefsActivity.class);
		// Opening PrefsActivity straight onto PrefsAddConnFragment raises the chooser dialog,
		// whose first ListView is taken on the next line.
		prefs.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, "com.galnono.common.conf.PrefsAddConnFragment");
		PrefsActivity activity = Robolectric.buildActivity(PrefsActivity.class, prefs).setup().get();
		ListView list = (ListView) StartTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
		// The clicked position is the class's index in getObjectConnectorsToDisplay(), so the list
		// must show connectors in that same order; a class missing from it gives -1.
		list.performItemClick(null, app.getIhMain().getObjectConnectorsToDisplay().indexOf(system), 0);
		// The click only queues the wizard's Intent; Robolectric returns it here, and it is then
		// built and set up by hand.
		Intent wizard = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(A_JSConnConfWizardActivity.class, wizard).setup().get();
	}

	/**
	 * Types the values into the wizard page's text fields, in their order (or, for "browse:URL", opens
	 * the page as the user's browser would), taps Next and waits for the check.
	 */
	static void fillAndGoOn(A_JSConnConfWizardActivity wizard, String... values) throws IOException {
		// Fields are addressed by index, so values[i] goes to the i-th EditText in view order;
		// more values than fields throws IndexOutOfBoundsException.
		List<View> edits = StartTest.find(wizard.getWindow().getDecorView(), EditText.class);
		// A "browse:" value uses its slot without typing, so the EditText at that index stays
		// untouched; the 7 in substring(7) is the length of "browse:". With no values at all, the
		// loop is skipped and Next is tapped alone, which passes information-only pages.
		for (int i = 0; i < values.length; i++)
			if (values[i].startsWith("browse:"))
				new URL(values[i].substring(7)).openStream().close();
			else
				((EditText) edits.get(i)).setText(values[i]);
		View next = wizard.findViewById(R.id.btn_action_next);
		// After Next, settle at least once, since i == 0 forces one pass even if the button is
		// already enabled. Then keep settling, at most 10 times in all, while the button is
		// disabled and the wizard has not started finishing.
		next.performClick();
		// the checking step keeps the buttons off until the system has answered or timed out
		for (int i = 0; i < 10 && (i == 0 || !next.isEnabled()) && !wizard.isFinishing(); i++)
			StartTest.settle();
	}

	/** A device's id in its system (its unique id without the connector's). */
	static String id(IHConnector conn, IHDevice dev) {
		// Drops the connector's unique id plus one separator character. For a connector id "C" and
		// a device id "C_l1" the result is "l1". The device's id must start with the connector's
		// id and be longer than it, or the result is wrong or substring throws.
		return dev.getUniqueId().substring(conn.getUniqueId().length() + 1);
	}

	/** A device's state as the screens show it. */
	static String state(IHDevice dev) {
		// The order of the instanceof checks matters: the switch and colour parts are built first
		// so that a dimmable or plain switch can return them. A device that is a DevSwitch, a
		// DevRGBLight and an IDimmableDevice, with status true, colour 0xffff0000 and dim 100,
		// renders "on #ff0000 100".
		String onOff = dev instanceof DevSwitch ? (((DevSwitch) dev).getStatus() ? "on" : "off") : "";
		if (dev instanceof DevRGBLight)
			onOff += String.format(" #%06x", ((DevRGBLight) dev).getColor() & 0xffffff);
		if (dev instanceof IDimmableDevice)
			return onOff + " " + ((IDimmableDevice) dev).getDimValue();
		if (dev instanceof DevSwitch)
			return onOff;
		if (dev instanceof DevPlayer)
			return (((DevPlayer) dev).getStatusPlayer() ? "play " : "pause ") + (int) ((DevPlayer) dev).getVolumeValue() + " "
					+ ((DevPlayer) dev).getTitle() + (((DevPlayer) dev).getTotalTimeValue() > 0
					? " " + IHUtils.formatMediaTime(((DevPlayer) dev).getTotalTimeValue()) : "");
		if (dev instanceof DevMultiSwitch)
			return ((DevMultiSwitch) dev).getStatus() == null ? "" : ((DevMultiSwitch) dev).getStatus().getId();
		if (dev instanceof DevLock)
			return ((DevLock) dev).getStatus() ? "locked" : "unlocked";
		if (dev instanceof DevShutter)
			return String.valueOf(((DevShutter) dev).getPosition());
		if (dev instanceof DevScene)
			return "scene";
		if (dev instanceof ASecuritySensor)
			return ((ASecuritySensor) dev).isTripped() ? "open" : "closed";
		if (dev instanceof DevThermostat)
			return ((DevThermostat) dev).getCurTemp() + " " + ((DevThermostat) dev).getSetPoint();
		if (dev instanceof IElecMeterDevice)
			return String.valueOf(((IElecMeterDevice) dev).getCurPower());
		if (dev instanceof ISimpleSensorDevice)
			return String.valueOf(((ISimpleSensorDevice) dev).getSensorValue());
		// The fallback cast throws ClassCastException for any device type not matched above, which
		// makes the test fail instead of rendering it.
		return ((DevGenericSensor) dev).getValue();
	}

	/** Sends a command as the device's widget does: "on", "off", "dim N", "color AARRGGBB", "pick ID", "volume N", "scene", "lock", "unlock", "position N", or a player action. */
	static void command(IHDevice dev, String action) {
		// The limit of 2 keeps everything after the first space together, so "pick 2" gives
		// ["pick","2"] and "Play" gives ["Play"] with no argument. Any word not listed here
		// reaches the player as an action name.
		String[] a = action.split(" ", 2);
		if (a[0].equals("on") || a[0].equals("off"))
			((DevSwitch) dev).setStatusFromUI(a[0].equals("on"));
		else if (a[0].equals("dim"))
			((IDimmableDevice) dev).setDimValueFromUI(Integer.valueOf(a[1]));
		else if (a[0].equals("color"))
			((DevRGBLight) dev).setColorValueFromUI((int) Long.parseLong(a[1], 16));
		else if (a[0].equals("pick"))
			((DevMultiSwitch) dev).setStatusFromUI(((DevMultiSwitch) dev).getAvailableValues().get(a[1]));
		else if (a[0].equals("volume"))
			((DevPlayer) dev).sendVolumelevelToBox(Double.valueOf(a[1]));
		else if (a[0].equals("scene"))
			((DevScene) dev).launchSceneFromUI();
		else if (a[0].equals("lock") || a[0].equals("unlock"))
			((DevLock) dev).setStatusFromUI(a[0].equals("lock"));
		else if (a[0].equals("position"))
			((DevShutter) dev).setPositionFromUI(Integer.valueOf(a[1]));
		else
			((DevPlayer) dev).sendActionToBox(a[0]);
	}

	/**
	 * Joins "id=state" pairs with ", " in connector order, giving for example "T1=1520.0, R1=off,
	 * R2=on".
	 */
	static String states(A_IHConn_Javascript conn) {
		StringBuilder sb = new StringBuilder();
		for (IHDevice dev : IHMain.getInstance().getDevicesFromConnector(conn))
			sb.append(sb.length() == 0 ? "" : ", ").append(id(conn, dev)).append('=').append(state(dev));
		return sb.toString();
	}

	/**
	 * Looks the device up by its system-local id. An AssertionError naming the id fails the test
	 * when no device has it.
	 */
	static IHDevice device(A_IHConn_Javascript conn, String id) {
		for (IHDevice dev : IHMain.getInstance().getDevicesFromConnector(conn))
			if (id(conn, dev).equals(id))
				return dev;
		throw new AssertionError("no device " + id);
	}

	@Test
	public void addedThroughItsWizardShowsItsDevicesAndTakesCommands() throws IOException {
		A_JSConnConfWizardActivity wizard = openWizard(mSystem);
		// Wrong fields come first so that the failed check is seen before any success.
		fillAndGoOn(wizard, mWrong);
		// pages that only tell the user something: on to the check
		for (int i = 0; i < 2 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++)
			fillAndGoOn(wizard);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		assertFalse(wizard.isFinishing());
		if (mSystem == IHConn_HUEJS.class) { // the bridge pairs once its link button is pressed
			assertEquals("Press the link button of the bridge, then try again.",
					((TextView) error.findViewById(android.R.id.message)).getText().toString());
			((standin.HueBridgeHost) standin.StandIns.get("127.0.0.1", 8092)).pressLinkButton();
		}
		// The neutral button dismisses the error, and the wizard stays on its page for the second
		// try.
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		StartTest.settle();
		fillAndGoOn(wizard, mFields);
		// Finishing is how the wizard signals that the right fields were accepted and saved.
		assertTrue(wizard.isFinishing());

		// Reloading reads the devices back from the saved configuration rather than from the
		// wizard's session.
		A_IHConn_Javascript conn = SmartCityTest.reload(mSystem);
		String before = states(conn);
		assertTrue(before, before.matches(mStates));
		for (IHDevice dev : IHMain.getInstance().getDevicesFromConnector(conn))
			assertFalse(dev.getName(), dev.getName().contains("%{"));
		// Jeedom: the list shows the three equipments of its one room in that room
		if (mSystem == IHConn_JeedomJS.class)
			assertEquals(3, IHMain.getInstance().findGroupFromUniqueID(conn.getUniqueId() + "_1").getDevices(false).size());
		if (mCommand == null) {
			// For a meter the reading moves by itself, so a second reload must render text
			// different from the first.
			assertNotEquals(before, states(SmartCityTest.reload(mSystem)));
			return;
		}

		String[] cmd = mCommand.split("=");
		command(device(conn, cmd[0]), cmd[1]);
		StartTest.settle();
		conn = SmartCityTest.reload(mSystem);
		// Without "=", the expected value belongs to the commanded device itself, so "presets=pick
		// 2" is checked as presets == "2".
		String[] after = mAfter.contains("=") ? mAfter.split("=") : new String[]{cmd[0], mAfter};
		// The connector is reloaded before this check, so the expected state is read back from the
		// system, not taken from the widget's local value.
		assertEquals(after[1], state(device(conn, after[0])));
	}
}
