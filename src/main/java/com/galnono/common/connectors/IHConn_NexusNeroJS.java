/*
 * Script-backed data connector. A_IHConn_Javascript supplies all device logic, and this class only
 * gives it the script name "NexusNeroConnector", the names and icon, and the connector type
 * constant.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_NexusNeroJS extends A_IHConn_Javascript {
	
	private static final String TAG = "IHConn_NexusNeroJS";
	/**
	 * The short name "NN" is the same one IHConn_NexusNero uses.
	 */
	public static final String CONN_SHORTNAME = "NN";
	public static final String CONN_NAME = "Nexus Nero";
	public static final int CONN_DESCRIPTION = R.string.pref_nexusnero_description;
	public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;
	public static final int CONN_ICON = R.drawable.nexusneroconnector;
	public static final String CONN_TYPE = "CONNECTOR_TYPE_DATA";
	
	public IHConn_NexusNeroJS(IHMain _ihm) {
		this(_ihm, null);
	}
	
	public IHConn_NexusNeroJS(IHMain _ihm, String uniqueID) {
		super(_ihm, uniqueID);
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
	public String getName() {
		return CONN_NAME;
	}

	@Override
	public Bitmap getIconBitmap() {
		Bitmap bmp = null;
		try {
			// A missing or unreadable icon resource is logged, and null is returned instead of the
			// exception reaching the caller.
			bmp = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
		}
		catch (Exception ex) {
			IHUtils.logError(TAG, "Could not read connector icon", ex);
		}
		return bmp;
	}

	@Override
	public String getTypeConnector() {
		// Reports this connector as CONNECTOR_TYPE_DATA, the same constant the other script-backed
		// data connectors here return.
		return CONN_TYPE;
	}
	
	@Override
	public String getJsFileName() {
		// Script name handed to the base class for this connector.
		return "NexusNeroConnector";
	}
	
}
