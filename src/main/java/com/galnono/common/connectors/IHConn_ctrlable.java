/*
 * Adapts the Vera connector to one controller type: incoming JSON is accepted only if it names a
 * marker device type, stored settings are keyed by a prefix built from the parent's veraSerial,
 * and its own preferences fragment and setup wizard replace the parent's.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.CtrlableConfWizardActivity;
import com.galnono.common.conf.CtrlablePrefsFragment;

public class IHConn_ctrlable extends IHConn_Vera {
	// Debug
	private static final String TAG = "IH_Conn_ctrlable";

	// Connector metadata
	public static final String CONN_NAME = "ctrlable UI5"; 
	public static final String CONN_SHORTNAME = "C5";
	public static final int CONN_DESCRIPTION = R.string.pref_ctrlable_description; 
	public static final Class<?> CONN_WIZARD = CtrlableConfWizardActivity.class;
	public static final int CONN_ICON = R.drawable.ctrlable_icon; 
	public static int CONN_PREFRESOURCE = R.xml.prefs_ctrlable;

	@Override
	protected boolean checkJson(String data) throws ConnectorException {
		// Plain substring search for the quoted device type; a null data throws
		// NullPointerException, and a mismatch fails with a fixed English message and code 96.
		if (!data.contains("\"urn:schemas-upnp-org:device:ctrlableCheckPlugin:1\"")) {
			throw new ConnectorException(this, "Not a ctrlable unit", 96);
		}
		return true;
	}
	
	public IHConn_ctrlable(IHMain ihm) {
		// Goes through this() so the fragment and prefix assignments below also run.
		this(ihm, null);
	}

	public IHConn_ctrlable(IHMain ihm, String connID) {
		super(ihm, connID);
		prefFragmentClass = CtrlablePrefsFragment.class;
		// Built after super() returns from the serial the parent set: serial 123 gives C5_123_,
		// and null gives C5_null_.
		mPrefix = "C5_" + veraSerial + "_";
	}

	@Override
	protected boolean defaultShowNoRoom() {
		return true;
	}

	@Override
	public String getName() {
		return CONN_NAME;
	}

	@Override
	public String getShortName() {
		return CONN_SHORTNAME;
	}

	@Override
	public String getDescription() {
		return mIHm.getContext().getString(CONN_DESCRIPTION);
	}

	@Override
	public Class<?> getWizardClass() {
		return CONN_WIZARD;
	}

	@Override
	public Bitmap getIconBitmap() {
		return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
	}
}
