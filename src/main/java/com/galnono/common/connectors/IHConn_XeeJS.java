/*
 * Binds a script-driven connector to its metadata: the static CONN_ fields describe it without an
 * instance, and the getters supply the name, description, icon and the script name the parent
 * class asks for through getJsFileName. Getters that read resources go through the context held in
 * mIHm, so they need a fully constructed instance.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_XeeJS extends A_IHConn_Javascript {
	// Debug
	private static final String TAG = "IHConn_XeeJS";

	// Connector metadata
	public static final String CONN_NAME = "Xee V3 (Deprecated)";
	public static final String CONN_SHORTNAME = "XEE";
	public static final int CONN_DESCRIPTION = R.string.pref_xee_description;
	public static final int CONN_ICON = R.drawable.xeeconnector;
	public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;
	
	public IHConn_XeeJS(IHMain ihm) {
		super(ihm, null);
	}
	
	public IHConn_XeeJS(IHMain ihm, String connID) {
		super(ihm, connID);
	}

	@Override
	public String getName() {
		// Reads the localized name from a string resource instead of returning CONN_NAME, so the
		// shown text follows the device language.
		return mIHm.getContext().getResources().getString(R.string.pref_xee_name);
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
		Bitmap bm;
		try {
			bm = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
		} catch (Exception e) {
			// Any exception while decoding is logged and turned into null, so callers must cope
			// with a missing icon.
			IHUtils.logError(TAG, "Could not read connector icon", e);
			bm = null;
		}
		return bm;
	}

	@Override
	public String getJsFileName() {
		return "XeeConnector";
	}
}
