/*
 * Adapts the UI6 Vera-family connector to the same controller type as the UI5 ctrlable connector:
 * JSON must name the same marker device type, and stored settings are keyed by a prefix built from
 * the parent's veraPKDevice rather than a serial. Its own preferences fragment replaces the
 * parent's.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.CtrlableUI6ConfWizardActivity;
import com.galnono.common.conf.CtrlableUI6PrefsFragment;

public class IHConn_ctrlableUI6 extends IHConn_VeraUI6 {
	// Debug
	private static final String TAG = "IH_Conn_ctrlable";

	// Connector metadata
	public static final String CONN_NAME = "ctrlable UI6+"; 
	public static final String CONN_SHORTNAME = "C6";
	public static final int CONN_DESCRIPTION = R.string.pref_ctrlableui6_description; 
	public static final Class<?> CONN_WIZARD = CtrlableUI6ConfWizardActivity.class;
	public static final int CONN_ICON = R.drawable.ctrlable_icon; 
	public static int CONN_PREFRESOURCE = R.xml.prefs_ctrlableui6;

	@Override
	protected boolean checkJson(String data) throws ConnectorException {
		if (!data.contains("\"urn:schemas-upnp-org:device:ctrlableCheckPlugin:1\"")) {
			throw new ConnectorException(this, "Not a ctrlable unit", 96);
		}
		return true;
	}
	
	public IHConn_ctrlableUI6(IHMain ihm) {
		// Goes through this() so the fragment and prefix assignments below also run.
		this(ihm, null);
	}

	public IHConn_ctrlableUI6(IHMain ihm, String connID) {
		super(ihm, connID);
		prefFragmentClass = CtrlableUI6PrefsFragment.class;
		// Set after super() returns: a veraPKDevice of 4 gives C6_4_, and null gives C6_null_.
		mPrefix = "C6_" + veraPKDevice + "_";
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
	public Bitmap getIconBitmap() {
		return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
	}
}
