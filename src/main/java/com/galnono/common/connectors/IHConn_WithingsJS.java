/*
 * Defines a connector backed by the script named WithingsConnector, and supplies its display name,
 * short code, localized description and icon to the inherited A_IHConn_Javascript behaviour. Both
 * constructors pass straight through to the base class, and the one-argument form passes a null
 * device id. The description and icon are both read through the context held by mIHm.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_WithingsJS extends A_IHConn_Javascript {
	private static final String TAG = "IHConn_WithingsJS";
	
	public static final String CONN_NAME = "Withings (Nokia)";
	public static final String CONN_SHORTNAME = "WT";
	public static final int CONN_DESCRIPTION = ResourceIds.StringIds.pref_withings_description;
	public static final int CONN_ICON = ResourceIds.DrawableRes.withingsconnector;
	public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;
	
	public IHConn_WithingsJS(IHMain ihm) {
		super(ihm, null);
	}
	
	public IHConn_WithingsJS(IHMain ihm, String devId) {
		super(ihm, devId);
	}
	
	@Override
	public String getDescription() { return mIHm.getContext().getString(CONN_DESCRIPTION); }

	@Override
	public Bitmap getIconBitmap() { 
		// If decoding the drawable throws, the error is logged and null is returned instead, so
		// callers must handle a missing icon.
		try { return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON); }
		catch (Exception ex) {
			IHUtils.logError(TAG, "Could not read connector icon", ex);
			return null;
		}
	}
	
	@Override
	public String getJsFileName() {
		return "WithingsConnector";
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
