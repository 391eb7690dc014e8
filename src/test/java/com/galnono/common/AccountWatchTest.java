/*
 * End-to-end tests under StandInRunner that drive the app's screens and services through
 * Robolectric and check what reaches outside hosts: the account server, the watch extensions, the
 * pairing screens and the local API server. setUp prepares the shared StartTest helper and stores
 * EULA_VERSION 1 in the default preferences before each test; tearDown stops the hosts started
 * through StandIns and clears the licence singleton. runStartedServices delivers queued
 * startService intents as Android would, which lets watch and wear exchanges that pass through
 * services complete inside a test. The tests share signUpAndLogIn, clickDrawer, tap and type to
 * act on screens as a user would.
 */
package com.galnono.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.decelect.ubiwizz.pairing.PairingEnoceanReceiverActivity;
import com.galnono.common.activities.AccountActivity;
import com.galnono.common.api.IHActionService;
import com.galnono.common.activities.BuyPremium;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.conf.PrefsActivity;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.config.LicenseManager;
import com.galnono.common.config2.CodeIdDialog;
import com.galnono.common.connectors.IHConn_UbiwizzJS;
import com.galnono.common.connectors.StandInRunner;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.login.LoginActivity;
import com.galnono.common.login.SignupActivity;
import com.galnono.common.pairing.PairingTypeSelectActivity;
import com.galnono.common.pairing.UnpairingSelectActivity;
import com.galnono.common.smartwatch.IHExtensionService;
import com.galnono.common.smartwatch.SmartWatchDevicesFragment;
import com.galnono.common.smartwatch.SmartWatchDevicesListActivity;
import com.galnono.common.smartwatch.Sw2Utils;
import com.galnono.lite.MainWearActivity;
import com.sonymobile.smartconnect.smartwatch2.SmartWatch2Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.StandIns;

/** Jobs that reach an outside host or program: account server, watches, pairing screens, API server. */
@RunWith(StandInRunner.class)
public class AccountWatchTest {

	/**
	 * Shared helper for starting the app, loading the demo setup and letting queued work settle;
	 * its own setUp must run before each test.
	 */
	private final StartTest start = new StartTest();
	private GalnoNoApplication app;
	/**
	 * Service controllers keyed by class name, so a service started again gets its next command on
	 * the same instance instead of being created anew, as on a device.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();

	@Before
	public void setUp() {
		start.setUp();
		app = (GalnoNoApplication) RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("EULA_VERSION", 1).commit();
	}

	@After
	public void tearDown() {
		// Hosts started through StandIns.start in a test are stopped here, so the next test starts
		// with none.
		StandIns.stop();
		// the licence set by a test lasts only for that test
		LicenseManager.getInstance().setSubscription(false, null, false);
	}

	/** Runs the services that the app or a stand-in started, as Android does, until none is left. */
	private void runStartedServices() {
		// At most 10 rounds: each round first lets pending work settle, then drains every queued
		// start intent, and a round that finds none ends the loop. For example, a service whose
		// start command posts work that starts a second service has that second intent delivered
		// in the next round, after settle runs the posted work; the round after finds nothing and
		// stops.
		boolean started = true;
		for (int round = 0; round < 10 && started; round++) {
			start.settle();
			Intent intent = shadowOf(app).getNextStartedService();
			started = intent != null;
			while (intent != null) {
				String cls = intent.getComponent().getClassName();
				if (!services.containsKey(cls)) {
					try {
						// The class is loaded from the intent's component name; a class that
						// cannot be found fails the test as an assertion.
						services.put(cls, Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), intent).create());
					} catch (ClassNotFoundException e) {
						throw new AssertionError(e);
					}
				}
				// startCommand(0, 1) passes no flags and start id 1 on every delivery.
				services.get(cls).withIntent(intent).startCommand(0, 1);
				intent = shadowOf(app).getNextStartedService();
			}
		}
	}

	@Test
	public void smartWatchShowsADeviceListAndRunsADetailAction() {
		// The extension registers only for a licensed user, as the free-edition test shows, so a
		// subscription is set first.
		LicenseManager.getInstance().setSubscription(true, null, true);
		start.configureDemo();
		SmartWatch2Host host = SmartWatch2Host.start(app);
		// Registration and control both go through started services, so each host request is
		// followed by runStartedServices before its result is read.
		host.requestRegistration();
		runStartedServices();
		assertEquals(IHExtensionService.EXTENSION_KEY, host.getRegistration().getAsString("extension_key"));

		host.startControl();
		runStartedServices();
		assertEquals(R.layout.smartwatch2_list, host.getLayout());
		// the first list's first switch, on its row
		int row = 0;
		while (!(app.getIhMain().findDeviceFromUniqueID(app.getIhMain().sw2lists.get(0).devices.get(row)) instanceof DevSwitch)) {
			row++;
		}
		DevSwitch sw = (DevSwitch) app.getIhMain().findDeviceFromUniqueID(app.getIhMain().sw2lists.get(0).devices.get(row));
		assertEquals(sw.getName(), host.getListItemText(row, R.id.notificationHeader));

		host.clickListItem(row);
		runStartedServices();
		assertEquals(sw.getName(), host.getText(R.id.title));
		// The switch is forced off first so the ON press makes a visible change both in its status
		// and in the watch's curvalue text.
		sw.setStatusFromUI(false);
		host.clickObject(R.id.butOn);
		runStartedServices();
		assertTrue(sw.getStatus());
		assertEquals("ON", host.getText(R.id.curvalue));
	}

	@Test
	public void smartWatchListRenamedOnItsSettingsScreenIsKept() {
		LicenseManager.getInstance().setSubscription(true, null, true);
		start.configureDemo();
		SmartWatchDevicesListActivity screen = Robolectric.buildActivity(SmartWatchDevicesListActivity.class).setup().get();
		SmartWatchDevicesFragment lists = (SmartWatchDevicesFragment) screen.getSupportFragmentManager().findFragmentById(R.id.switem_list);
		// the first list's context menu: Rename
		lists.onContextItemSelected(new RoboMenuItem(3) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) StartTest.find(rename.getWindow().getDecorView(), EditText.class).get(0)).setText("Kitchen");
		rename.getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work the dialog's click posted before the stored
		// definitions are read again.
		ShadowLooper.idleMainLooper();
		// the stored lists, read again, have the new name
		Sw2Utils.loadSw2Defs(app.getIhMain());
		assertEquals("Kitchen", app.getIhMain().sw2lists.get(0).name);
	}

	@Test
	public void smartWatchExtensionDoesNotRegisterInTheFreeEdition() {
		// No subscription is set and tearDown cleared any from earlier tests, so the request must
		// end with no registration at all.
		SmartWatch2Host host = SmartWatch2Host.start(app);
		host.requestRegistration();
		runStartedServices();
		assertEquals(null, host.getRegistration());
	}

	@Test
	public void pairingScreensOpenWithTheirTypeAndReturn() throws Exception {
		PairingTypeSelectActivity activity = Robolectric.buildActivity(PairingTypeSelectActivity.class).setup().get();
		ListView types = activity.findViewById(R.id.list);
		// screens and kinds are parallel arrays indexed by list position: position 1 opens the
		// Emitter screen with kind enocean_emit, and the others open the Receiver screen with
		// their own kind.
		String[] screens = {"Receiver", "Emitter", "Receiver", "Receiver", "Receiver"};
		String[] kinds = {"enocean_rec", "enocean_emit", "ioemit", "iorec", "ovpemit"};
		for (int pos = 0; pos < screens.length; pos++) {
			// performItemClick with a null view only fires the list's item click listener for that
			// position; tap below sends real touch events instead.
			types.performItemClick(null, pos, pos);
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals("com.decelect.ubiwizz.pairing.PairingEnocean" + screens[pos] + "Activity",
					next.getComponent().getClassName());
			// Each pairing screen is built as a PairingEnoceanReceiverActivity subclass, so one
			// getPairingType assertion covers both screen classes.
			PairingEnoceanReceiverActivity pairing = Robolectric.buildActivity(Class.forName(
					next.getComponent().getClassName()).asSubclass(PairingEnoceanReceiverActivity.class), next).setup().get();
			assertEquals(kinds[pos], pairing.getPairingType());
			// The first Button in the screen's view tree must close it with RESULT_OK.
			StartTest.find(pairing.getWindow().getDecorView(), Button.class).get(0).performClick();
			assertTrue(pairing.isFinishing());
			assertEquals(android.app.Activity.RESULT_OK, shadowOf(pairing).getResultCode());
		}
	}

	/** A finger on a list's row: down and up at its middle, then the list's press delay. */
	private static void tap(ListView list, int pos) {
		// The first idle runs pending main-thread work so the row is laid out for getChildAt; the
		// second advances the clock past the list's press delay so the click fires.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// getChildAt counts only visible rows, so the adapter position is shifted by the first
		// visible position.
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes 50 ms after the down, short enough to count as a tap rather than a
		// long press.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void aTapOnARowOfTheDrawersPairingAndUnpairingListsActsOnIt() {
		DashboardActivity dashboard = start.launch(null);
		clickDrawer(dashboard, R.id.menu_pairdevice);
		PairingTypeSelectActivity types = Robolectric.buildActivity(PairingTypeSelectActivity.class,
				shadowOf(dashboard).getNextStartedActivity()).setup().get();
		// tap is used instead of performItemClick so the list's own touch handling has to turn the
		// touch into a click.
		tap((ListView) types.findViewById(R.id.list), 0);
		assertEquals(PairingEnoceanReceiverActivity.class.getName(),
				shadowOf(types).getNextStartedActivity().getComponent().getClassName());

		// a device of the pairing gateway is unpaired, and its gateway reloads
		IHConn_UbiwizzJS box = new IHConn_UbiwizzJS(app.getIhMain(), "UW_box");
		app.getIhMain().addDevice(new DevSwitch(box, "UW_box_1"));
		clickDrawer(dashboard, R.id.menu_unpairdevice);
		UnpairingSelectActivity unpairing = Robolectric.buildActivity(UnpairingSelectActivity.class,
				shadowOf(dashboard).getNextStartedActivity()).setup().get();
		tap((ListView) unpairing.findViewById(R.id.list), 0);
		start.settle();
		assertTrue(unpairing.isFinishing());
		// shouldReload shows that the unpairing flagged the removed device's gateway.
		assertTrue(box.shouldReload());
	}

	@Test
	public void apiServerServesOnlyWhenLicensed() throws Exception {
		// Binding port 0 obtains a free port from the system; the socket is closed so the API
		// server can bind that port itself.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("APIHTTPSERVER_PORT", "" + port).commit();
		start.configureDemo();
		IHMain ihm = app.getIhMain();
		// Both reloads run so the demo devices, including DE_MO_D_1, are loaded when the URL names
		// it.
		ihm.performIHMainReload();
		ihm.performConnectorsReload();
		URL url = new URL("http://127.0.0.1:" + port + "/TURN_ON?DEVICE_ID=DE_MO_D_1");

		// Without a licence nothing may listen on the port, so opening the URL must throw
		// ConnectException; any response fails the test.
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
			// The handled request shows up as a started service intent whose action names the
			// call.
			Intent action = shadowOf(app).getNextStartedService();
			assertEquals("com.galnono.common.api.action.TURN_ON", action.getAction());
			// its service runs in the foreground, under a notification of a channel that exists
			IHActionService service = Robolectric.buildService(IHActionService.class, action).create().get();
			// Creating the service from that intent runs its onCreate, so the foreground
			// notification and its channel can be checked.
			String channel = shadowOf(service).getLastForegroundNotification().getChannelId();
			assertTrue(channel != null && ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
					.getNotificationChannel(channel) != null);
		} finally {
			// The server is stopped in finally so a failing assertion does not leave the port
			// bound for later tests.
			ihm.stopApiHTTPServer();
		}
	}

	/**
	 * The drawer's ListView holds MenuItem objects; each position whose item id matches is
	 * clicked, with the id passed as the row id.
	 */
	private static void clickDrawer(DashboardActivity dashboard, int id) {
		ListView items = (ListView) StartTest.find(dashboard.findViewById(R.id.navigation_view), ListView.class).get(0);
		for (int pos = 0; pos < items.getAdapter().getCount(); pos++) {
			if (((MenuItem) items.getAdapter().getItem(pos)).getItemId() == id) {
				items.performItemClick(null, pos, id);
			}
		}
	}

	private static void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Signs up a new account on the account server and logs in with it, through the app's screens. */
	private LoginActivity signUpAndLogIn(String email, String password) throws Exception {
		// The account server must be running before the signup screen posts the new account.
		StandIns.start();
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		type(signup, R.id.input_login, "newuser");
		type(signup, R.id.input_email, email);
		type(signup, R.id.input_password, password);
		type(signup, R.id.input_password_2, password);
		((CheckBox) signup.findViewById(R.id.checkbox_GC)).setChecked(true);
		signup.findViewById(R.id.btn_signup).performClick();
		start.settle();
		// the account is made: the app tells of the activation mail, then opens the login screen
		AlertDialog activation = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.signup_uncativated_title), shadowOf(activation).getTitle().toString());
		// The negative button dismisses the activation dialog; the login screen is then built from
		// the intent the signup screen started.
		activation.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				shadowOf(signup).getNextStartedActivity()).setup().get();
		// Nothing is typed on the login screen here; the callers' assertions show it logs in with
		// the account just made.
		login.findViewById(R.id.btn_login).performClick();
		start.settle();
		return login;
	}

	@Test
	public void signUpAndLogInWithANewAccount() throws Exception {
		LoginActivity login = signUpAndLogIn("new@example.com", "password1");
		// A successful login starts the dashboard and stores the email, while the new account
		// stays unlicensed.
		assertEquals(DashboardActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("new@example.com", app.getIhMain().getEmail().toString());
		assertTrue(IHMain.isHeimaCompatible(app));
		assertFalse(LicenseManager.getInstance().isLicensed());

		// the drawer's Sync sends the app's information to the account
		DashboardActivity dashboard = start.launch(null);
		clickDrawer(dashboard, R.id.menu_sync);
		start.settle();
		// The account server's record for this email is read to confirm the sync carried this
		// app's package name.
		assertEquals(app.getPackageName(), ((standin.AccountServerHost) StandIns.get("account.vendor.example", 443))
				.getAppInfos("new@example.com").getString("appPackage"));
		// its Logout leads back to the login screen, where a wrong password is refused
		clickDrawer(dashboard, R.id.menu_logout);
		assertEquals(LoginActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		// Logout must clear the stored token when it opens the login screen.
		assertEquals(null, app.getIhMain().getHeimaToken());
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.input_email, "new@example.com");
		type(login, R.id.input_password, "wrong-one");
		login.findViewById(R.id.btn_login).performClick();
		start.settle();
		// A refused password shows only the login_failed toast and leaves no token stored.
		assertEquals(app.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(null, app.getIhMain().getHeimaToken());
	}

	@Test
	public void accountScreenRefusesAPartnerCode() throws Exception {
		signUpAndLogIn("code@example.com", "password1");
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		assertEquals("code@example.com", ((TextView) account.findViewById(R.id.email)).getText().toString());

		account.findViewById(R.id.button_add_CodeID).performClick();
		CodeIdDialog dialog = (CodeIdDialog) ShadowDialog.getLatestDialog();
		// an empty code is refused: the dialog stays open
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.codeID)).setText("PARTNER-42");
		// A non-empty code reaches the server, which refuses it: the dialog closes and the
		// invalid-code toast shows while the licence stays off.
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		start.settle();
		assertFalse(dialog.isShowing());
		assertEquals(app.getString(R.string.signup_codeID_invalid), ShadowToast.getTextOfLatestToast());
		assertFalse(LicenseManager.getInstance().isLicensed());
	}

	@Test
	public void voiceCommandFromTheWatchRunsOnThePhoneAndItsAnswerShows() {
		start.configureDemo();
		IHMain ihm = app.getIhMain();
		ihm.performIHMainReload();
		ihm.performConnectorsReload();
		DevSwitch sw = (DevSwitch) ihm.findDeviceFromUniqueID("DE_MO_D_1");
		sw.setStatusFromUI(false);
		String command = "turn on " + sw.getName();
		// With true the phone's answer is computed without running the command, giving the text
		// the watch should show; the later assertion that the switch is still off relies on this.
		String answer = VoiceRecoManager.runVoiceCommand(app, command, true);

		// the watch's screen asks for speech; the recognizer hears the command
		MainWearActivity watch = Robolectric.buildActivity(MainWearActivity.class).setup().get();
		// Setting up the watch screen opens the speech recognizer for a result, and the test
		// answers that request with the command as the only result.
		Intent speech = shadowOf(watch).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
		ArrayList<String> heard = new ArrayList<String>();
		heard.add(command);
		shadowOf(watch).receiveResult(speech, android.app.Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
		// The exchange between watch and phone is completed by running the services it started.
		runStartedServices();
		// the phone tells what it will do, the watch shows it with its send timer
		assertEquals(answer, ((TextView) watch.findViewById(com.galnono.lite.R.id.textView)).getText().toString());
		assertEquals(View.VISIBLE, watch.findViewById(com.galnono.lite.R.id.send_layout).getVisibility());
		assertFalse(((DevSwitch) ihm.findDeviceFromUniqueID("DE_MO_D_1")).getStatus());

		// the timer runs out: the phone runs the command and says so
		ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
		runStartedServices();
		assertTrue(((DevSwitch) ihm.findDeviceFromUniqueID("DE_MO_D_1")).getStatus());
		// The watch shows error_layout on the phone's ok reply as well as on errors, so its
		// visibility here marks that the command ran.
		assertEquals(View.VISIBLE, watch.findViewById(com.galnono.lite.R.id.error_layout).getVisibility());
	}

	@Test
	public void configurationSavedOnTheAccountIsRestored() throws Exception {
		signUpAndLogIn("conf@example.com", "password1");
		// the settings offer the account's configurations to a licensed user
		LicenseManager.getInstance().setSubscription(true, null, true);
		start.configureDemo();
		PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();

		// saved on the account under a name, with a password
		IHUtils.exportConfToServer(settings, settings, java.util.Arrays.asList("DEFAULT", "DE_Home"));
		// The export asks in a dialog for a configuration name and the password entered twice.
		Dialog save = ShadowDialog.getLatestDialog();
		((EditText) save.findViewById(R.id.config_name)).setText("My home");
		((EditText) save.findViewById(R.id.password_1)).setText("secret");
		((EditText) save.findViewById(R.id.password_2)).setText("secret");
		((AlertDialog) save).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Settling lets the upload to the account finish before its success toast is read.
		start.settle();
		assertEquals(app.getString(R.string.msg_exportconfig_success), ShadowToast.getTextOfLatestToast());

		// the system is renamed, then the saved configuration is restored
		app.getSharedPreferences("DE_Home", 0).edit().putString("pref_systemname", "Renamed").commit();
		// The import lists the account's saved configurations in a dialog, and exactly one must be
		// there: the one just saved.
		IHUtils.importConf(settings, settings);
		start.settle();
		ListView list = (ListView) StartTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		ShadowLooper.idleMainLooper();
		Dialog restore = ShadowDialog.getLatestDialog();
		((EditText) restore.findViewById(R.id.password)).setText("secret");
		((AlertDialog) restore).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Restoring with the same password sets pref_systemname back to the exported value Home,
		// undoing the rename.
		assertEquals("Home", app.getSharedPreferences("DE_Home", 0).getString("pref_systemname", null));
	}

	@Test
	public void buyPremiumTellsThatTheStoreSellsNothing() {
		BuyPremium screen = Robolectric.buildActivity(BuyPremium.class).setup().get();
		// Idling lets the billing check report that the store is unavailable before the
		// description is read.
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.billing_unavailable), ((TextView) screen.findViewById(R.id.desc)).getText().toString());
		// A buy attempt ends with the billing_error toast and closes the screen without granting a
		// licence.
		screen.findViewById(R.id.button_buy).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.billing_error), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertFalse(LicenseManager.getInstance().isLicensed());
	}

	@Test
	public void newsletterSubscriptionReachesTheList() throws Exception {
		com.galnono.common.activities.AboutActivity about = Robolectric.buildActivity(
				com.galnono.common.activities.AboutActivity.class).setup().get();
		about.findViewById(R.id.button_NewsLetter).performClick();
		Dialog newsletter = ShadowDialog.getLatestDialog();
		((EditText) newsletter.findViewById(R.id.email)).setText("reader@example.com");
		((EditText) newsletter.findViewById(R.id.name)).setText("Reader");
		// the list's server is not up yet: the dialog stays open to try again
		newsletter.findViewById(R.id.submit).performClick();
		// With no server started the submit fails, the dialog stays open and NL_SUBSCRIBED stays
		// false; after StandIns.start the same dialog is submitted again.
		start.settle();
		assertTrue(newsletter.isShowing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("NL_SUBSCRIBED", false));
		StandIns.start();
		newsletter.findViewById(R.id.submit).performClick();
		start.settle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("NL_SUBSCRIBED", false));
		// The list's server keeps subscribers by email, which confirms the form's data arrived.
		assertTrue(((standin.NewsletterHost) StandIns.get("www.newsletter.example", 80)).getSubscribers()
				.containsKey("reader@example.com"));
	}

	@Test
	public void cameraAskedFromTheWatchShowsItsImageThere() throws Exception {
		StandIns.start();
		start.configureDemo();
		IHMain ihm = app.getIhMain();
		ihm.performIHMainReload();
		ihm.performConnectorsReload();
		com.galnono.common.devices.DevCamera camera = null;
		// The first DevCamera in device order is the one asked for.
		for (com.galnono.common.devices.IHDevice device : ihm.getDevices()) {
			if (camera == null && device instanceof com.galnono.common.devices.DevCamera) {
				camera = (com.galnono.common.devices.DevCamera) device;
			}
		}
		// the command comes as text shared from the phone; the user lets the send timer run out
		Intent shared = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "show " + camera.getName());
		// The watch screen takes the command from the shared intent's EXTRA_TEXT instead of from
		// the recognizer.
		MainWearActivity watch = Robolectric.buildActivity(MainWearActivity.class, shared).setup().get();
		runStartedServices();
		// As in the voice test, four seconds let the send timer run out; the next service run
		// delivers the command to be run and the phone's cam reply.
		ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
		runStartedServices();

		// the watch's camera screen asks the phone for the image, which comes back as a data item
		Intent cameraScreen = shadowOf(watch).getNextStartedActivity();
		// The cam reply carries the camera's unique id, which MessageReceivedRunnable copies into
		// the camera screen's intent.
		assertEquals(camera.getUniqueId(), cameraScreen.getStringExtra("camera_id"));
		com.galnono.lite.CameraWearActivity screen = Robolectric.buildActivity(
				com.galnono.lite.CameraWearActivity.class, cameraScreen).setup().get();
		// The camera screen's request and the image data item pass through started services before
		// the ImageView is checked.
		runStartedServices();
		android.widget.ImageView image = screen.findViewById(com.galnono.lite.R.id.imageView);
		assertTrue(image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		// Once the image is shown, the text view is hidden.
		assertEquals(View.GONE, screen.findViewById(com.galnono.lite.R.id.textView).getVisibility());
	}

	@Test
	public void watchScreenTakesThePhonesAnswerBeforeItsLayoutIsInflated() {
		Intent shared = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "turn on the lights");
		// The activity is only created and started here, so the idle below can run queued
		// main-thread work before resume and visible show the window.
		org.robolectric.android.controller.ActivityController<MainWearActivity> watch =
				Robolectric.buildActivity(MainWearActivity.class, shared).create().start();
		// the phone node is found before the watch layout shows
		ShadowLooper.idleMainLooper();
		watch.resume().visible();
		// After the early node callback and the layout listener, the progress layout must be the
		// one visible.
		assertEquals(View.VISIBLE, watch.get().findViewById(com.galnono.lite.R.id.progress_layout).getVisibility());
	}
}
