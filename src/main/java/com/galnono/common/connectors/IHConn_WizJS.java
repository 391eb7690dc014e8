/*
 * Defines the WiZ connector on top of A_IHConn_Javascript, naming its script WizConnector and
 * supplying its display name, short code, localized description and icon. The one-argument
 * constructor passes a null device id to the base class, and the two-argument form passes the
 * given id. Resource lookups go through the context that mIHm holds.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_WizJS extends A_IHConn_Javascript {
	private static final String TAG = "IH_Conn_WizJS";
	
	public static final String CONN_NAME = "WiZ";
	public static final String CONN_SHORTNAME = "WIZ";
	public static final int CONN_DESCRIPTION = ResourceIds.StringIds.pref_wiz_description;
	public static final int CONN_ICON = ResourceIds.DrawableRes.wizconnector;
	public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;
	
	public IHConn_WizJS(IHMain ihm) {
		super(ihm, null);
	}
	
	public IHConn_WizJS(IHMain ihm, String devId) {
		super(ihm, devId);
	}
	
	@Override
	public String getDescription() { return mIHm.getContext().getString(CONN_DESCRIPTION); }

	@Override
	public Bitmap getIconBitmap() { 
		// Any exception thrown while decoding is logged under TAG and turned into a null result,
		// so callers need to handle a missing icon.
		try { return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON); }
		catch (Exception ex) {
			IHUtils.logError(TAG, "Could not read connector icon", ex);
			return null;
		}
	}
	
	@Override
	public String getJsFileName() {
		return "WizConnector";
	}

	@Override
	public String getName() {
		return CONN_NAME;
	}

	@Override
	public String getShortName() {
		return CONN_SHORTNAME;
	}
	
	
}
