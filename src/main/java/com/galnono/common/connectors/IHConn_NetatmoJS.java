/*
 * Describes the Netatmo connector that runs as a script, on top of the JavaScript connector base.
 * It supplies fixed values: display name, short name, the localized description resource, the icon
 * resource and the script name. It also exposes the configuration wizard class as a static
 * constant.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

public class IHConn_NetatmoJS extends A_IHConn_Javascript {
	public final static String CONN_NAME = "Netatmo";
	public final static String CONN_SHORTNAME = "NM";
	private final static String TAG = "IHConn_NetatmoJS";
	public final static int CONN_DESCRIPTION = ResourceIds.StringIds.pref_netatmo_description;
	public final static int CONN_ICON = ResourceIds.DrawableRes.system_netatmo;
	// Conn_Wizard : See below

	public IHConn_NetatmoJS(IHMain ihm) {
		this(ihm, null);
	}

	public IHConn_NetatmoJS(IHMain ihm, String inter) {
		super(ihm, inter);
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
	
	/**
	 * Decodes the icon resource on each call; if decoding throws, the error is logged and null is
	 * returned.
	 */
	@Override
	public Bitmap getIconBitmap() {
		Bitmap iconBmp = null;
		try {
			iconBmp = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
		} catch (Exception e) {
            IHUtils.logError(TAG, "Could not read connector icon", e);
		}
		return iconBmp;
	}

	@Override
	public String getJsFileName() {
		// Fixed script identifier for this connector, given without any file extension.
		return "NetatmoWeatherConnector";
	}

	/**
	 * Static final field, so it is set when the class loads even though it is declared after the
	 * methods.
	 */
	public final static Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;
}
