/*
 * Adapts the UI6 Vera-family connector to one controller type: incoming JSON is accepted only if
 * it names a marker device type, stored settings are keyed by a prefix built from the parent's
 * veraPKDevice, and its own preferences fragment and setup wizard replace the parent's.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.KlickHConfWizardActivity;
import com.galnono.common.conf.KlickHPrefsFragment;

public class IHConn_klickH extends IHConn_VeraUI6 {
	// Debug
	private static final String TAG = "IH_Conn_klickH";

	// Connector metadata
	public static final String CONN_NAME = "klickH Intelligent Homes"; 
	public static final String CONN_SHORTNAME = "KH";
	public static final int CONN_DESCRIPTION = R.string.pref_klickh_description; 
	public static final Class<?> CONN_WIZARD = KlickHConfWizardActivity.class;
	public static final int CONN_ICON = R.drawable.klickh_icon; 
	public static int CONN_PREFRESOURCE = R.xml.prefs_klickh;

	@Override
	protected boolean checkJson(String data) throws ConnectorException {
		// Plain substring search, so the quoted marker may appear anywhere; a null data throws
		// NullPointerException, and a mismatch fails with a localized message and code 96.
		if (!data.contains("\"urn:schemas-klickh-com:device:KlickHVDevice:1\"")) {
			throw new ConnectorException(this, mIHm.getContext().getString(R.string.error_klickh_data), 96);
		}
		return true;
	}
	
	public IHConn_klickH(IHMain ihm) {
		// Chains through this() so the fragment and prefix assignments also run.
		this(ihm, null);
	}

	public IHConn_klickH(IHMain ihm, String connID) {
		super(ihm, connID);
		prefFragmentClass = KlickHPrefsFragment.class;
		// Computed after super() returns: a veraPKDevice of 9 gives KH_9_, and null gives
		// KH_null_.
		mPrefix = "KH_" + veraPKDevice + "_";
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
