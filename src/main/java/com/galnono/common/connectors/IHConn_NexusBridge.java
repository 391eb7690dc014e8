/*
 * Connector for a bridge unit that speaks the same protocol as IHConn_Vera. It inherits all device
 * handling and only adds its own name, icon, wizard, preference fragment and device id prefix,
 * plus a check that rejects JSON from other units.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.NexusBridgeConfWizardActivity;
import com.galnono.common.conf.NexusBridgePrefsFragment;

public class IHConn_NexusBridge extends IHConn_Vera {
	private static final String TAG = "IH_Conn_NexusBridge";

	public static final String CONN_SHORTNAME = "NB";
	public static final String CONN_NAME = "NEXUS BRIDGE";
	public static final int CONN_DESCRIPTION = R.string.pref_nexusbridge_description;
	public static final Class<?> CONN_WIZARD = NexusBridgeConfWizardActivity.class;
	public static final int CONN_ICON = R.drawable.system_nexusbridge;
	public static int CONN_PREFRESOURCE = R.xml.prefs_nexusbridge;

	public IHConn_NexusBridge(IHMain _ihm) {
		this(_ihm, null);
	}
	
	public IHConn_NexusBridge(IHMain _ihm, String uniqueID) {
		super(_ihm, uniqueID);
		
		prefFragmentClass = NexusBridgePrefsFragment.class;
		// The prefix uses veraSerial as it stands once super() returns, so device ids start with
		// "NB_", the serial, and "_".
		mPrefix = "NB_" + veraSerial + "_";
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
		return BitmapFactory.decodeResource(mIHm.getContext().getResources(),
				CONN_ICON);
	}

	@Override
	public Class<?> getWizardClass() {
		return CONN_WIZARD;
	}

	@Override
	protected boolean defaultShowNoRoom() {
		return true;
	}
	
	@Override
	protected boolean checkJson(String json) throws ConnectorException {
        // JSON without the exact quoted marker is refused with code 96. This is a plain substring
        // match, so quotes, case and spacing must match exactly.
        if (! json.contains("\"NEXUS-BRIDGE developers\"")) {
			throw new ConnectorException(this, "Not a Nexus Bridge unit", 96);
		}
		
		return true;
	}
}
