/*
 * Supplies the metadata and the script name for a connector driven by its JavaScript parent class.
 * Name and short name are returned from the static constants, and the description and icon are
 * read from app resources through the context held in mIHm; setup uses the shared script-connector
 * wizard class.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_YeeLightJS extends A_IHConn_Javascript {
	// Debug
	private static final String TAG = "IH_Conn_YeeLightJS";

	// Connector metadata
	public static final String CONN_NAME = "YeeLight";
	public static final String CONN_SHORTNAME = "YL";
	public static final int CONN_DESCRIPTION = R.string.pref_yeelight_description;
	public static final int CONN_ICON = R.drawable.yeelightconnector;
	public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;
	
	public IHConn_YeeLightJS(IHMain ihm) {
		super(ihm, null);
	}
	
	public IHConn_YeeLightJS(IHMain ihm, String connID) {
		super(ihm, connID);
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
		Bitmap bm;
		try {
			bm = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
		} catch (Exception e) {
			IHUtils.logError(TAG, "Could not read connector icon", e);
			bm = null;
		}
		return bm;
	}

	@Override
	public String getJsFileName() {
		return "YeeLightConnector";
	}
}
