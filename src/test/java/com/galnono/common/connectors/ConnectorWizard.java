package com.galnono.common.connectors;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.IHDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Drives a connector's wizard as a user does (the wizard opened as "Add a home system" opens it,
 * fields typed, Next pressed), against the stand-in hosts, then loads the saved connector.
 */
class ConnectorWizard {

	final GalnoNoApplication app = (GalnoNoApplication) RuntimeEnvironment.getApplication();
	final Activity wizard;

	/** Opens the wizard of a connector class that "Add a home system" offers. */
	ConnectorWizard(Class<?> connClass) throws Exception {
		IHMain ihm = app.getIhMain();
		assertTrue(connClass + " offered", ihm.getObjectConnectorsToDisplay().contains(connClass)
				|| ihm.getDataConnectorsToDisplay().contains(connClass));
		Intent intent = new Intent(app, (Class<?>) connClass.getField("CONN_WIZARD").get(null));
		intent.putExtra("shortname", (String) connClass.getField("CONN_SHORTNAME").get(null));
		Class<? extends Activity> cls = ((Class<?>) connClass.getField("CONN_WIZARD").get(null)).asSubclass(Activity.class);
		wizard = Robolectric.buildActivity(cls, intent).setup().visible().get();
		settle();
	}

	ConnectorWizard type(int id, String text) {
		((TextView) wizard.findViewById(id)).setText(text);
		return this;
	}

	ConnectorWizard select(int id, int position) {
		((android.widget.Spinner) wizard.findViewById(id)).setSelection(position);
		settle();
		return this;
	}

	ConnectorWizard check(int id, boolean checked) {
		((CheckBox) wizard.findViewById(id)).setChecked(checked);
		settle();
		return this;
	}

	String text(int id) {
		return ((TextView) wizard.findViewById(id)).getText().toString();
	}

	ConnectorWizard click(int id) {
		wizard.findViewById(id).performClick();
		settle();
		return this;
	}

	ConnectorWizard next() {
		return click(com.galnono.common.R.id.btn_action_next);
	}

	ConnectorWizard prev() {
		return click(com.galnono.common.R.id.btn_action_prev);
	}

	/** The text of the dialog showing, or null. */
	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing())
			return null;
		return texts(d.getWindow().getDecorView());
	}

	/** Closes the dialog showing with its button (OK, else Close, else Cancel). */
	static void dialogOk() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int which : new int[] { Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEUTRAL, Dialog.BUTTON_NEGATIVE }) {
			if (d.getButton(which) != null && d.getButton(which).getVisibility() == View.VISIBLE) {
				d.getButton(which).performClick();
				break;
			}
		}
		settle();
	}

	private static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** Loads the connectors as the start does and gives the devices of those whose id starts so. */
	List<IHDevice> devices(String connIdStart) {
		IHMain ihm = app.getIhMain();
		ihm.performIHMainReload();
		ihm.performConnectorsReload(true);
		settle();
		List<IHDevice> res = new ArrayList<IHDevice>();
		for (IHDevice d : ihm.getDevices())
			if (d.getConnector().getUniqueId().startsWith(connIdStart))
				res.add(d);
		return res;
	}

	/** Lets the connectors refresh their devices once, as the screens have them do. */
	void refresh() {
		IHMain ihm = app.getIhMain();
		ihm.startRefreshConnectors();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		settle();
		ihm.stopRefreshConnectors();
	}

	/** Lets the background tasks and the main looper finish. */
	static void settle() {
		ThreadPoolExecutor exec = IHMain.getInstance().mIhExecutor;
		long end = System.currentTimeMillis() + 20000;
		int idle = 0;
		while (idle < 3 && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			boolean busy = exec != null && (exec.getActiveCount() > 0 || !exec.getQueue().isEmpty());
			idle = busy ? 0 : idle + 1;
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}
}
