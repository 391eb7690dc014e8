/*
 * Binds a second script-driven connector to its metadata, sharing the drawable and wizard class of
 * the Xee V3 connector but with its own short name, description and script name. The static CONN_
 * fields describe it without an instance, while the description and icon getters resolve resources
 * through the context in mIHm.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_XeeV4JS extends A_IHConn_Javascript {
	// Debug
	private static final String TAG = "IHConn_XeeV4JS";

	// Connector metadata
	public static final String CONN_NAME = "Xee V4";
	public static final String CONN_SHORTNAME = "XEEV4";
	public static final int CONN_DESCRIPTION = R.string.pref_xeev4_description;
	public static final int CONN_ICON = R.drawable.xeeconnector;
	public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;
	
	public IHConn_XeeV4JS(IHMain ihm) {
		super(ihm, null);
	}
	
	public IHConn_XeeV4JS(IHMain ihm, String connID) {
		super(ihm, connID);
	}

	@Override
	public String getName() {
		// Returns a literal equal to CONN_NAME rather than the constant itself, so editing one
		// leaves the other unchanged.
		String connName = "Xee V4";
		return connName;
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
			// A decode exception is logged under TAG and the caller receives null instead.
			IHUtils.logError(TAG, "Could not read connector icon", e);
			bm = null;
		}
		return bm;
	}

	@Override
	public String getJsFileName() {
		return "XeeConnectorV4";
	}
}
