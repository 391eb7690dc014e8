/*
 * Connector built on IHConn_VeraUI6. It keeps the parent's behaviour but replaces the auth server,
 * locator URL and OEM fields with its own values and uses its own wizard, preference fragment and
 * icon. It also rejects any JSON that lacks its skin entry.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.NexusNeroConfWizardActivity;
import com.galnono.common.conf.NexusNeroPrefsFragment;

public class IHConn_NexusNero extends IHConn_VeraUI6 {
	private static final String TAG = "IH_Conn_NexusNero";
	
	public static final String CONN_SHORTNAME = "NN";
	public static final String CONN_NAME = "NEXUS NERO";
	public static final int CONN_DESCRIPTION = R.string.pref_nexusnero_description;
	public static final Class<?> CONN_WIZARD = NexusNeroConfWizardActivity.class;
	public static final int CONN_ICON = R.drawable.system_nexusnero;
	public static int CONN_PREFRESOURCE = R.xml.prefs_nexusnero;
	
	public IHConn_NexusNero(IHMain _ihm) {
		this(_ihm, null);
	}
	
	public IHConn_NexusNero(IHMain _ihm, String uniqueID) {
		super(_ihm, uniqueID);
		
		// These fields are assigned after super() returns, so any use of them inside the parent
		// constructor still saw the parent's values; only later calls see these.
		this.veraAuthServer = "environexus-us-oem-autha1.mios.com";
		this.veraLocatorUrl = "https://environexus-us-oem-authd.mios.com/locator/locator/locator";
		this.veraOem = "6";
		
		prefFragmentClass = NexusNeroPrefsFragment.class;
		
		// Device ids are prefixed with "NN_" followed by veraPKDevice and an underscore.
		mPrefix = "NN_" + veraPKDevice + "_";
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
		// Substring match against the exact quoted skin entry, with the space after the colon
		// included. A mismatch raises the localized error with code 96.
		if (! json.contains("\"skin\": \"environexus\"")) {
			throw new ConnectorException(this, mIHm.getContext().getString(R.string.error_nero_data), 96);
		}
		
		return true;
	}
	
}
