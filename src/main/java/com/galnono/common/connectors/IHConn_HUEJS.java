/*
 * Supplies the fixed metadata for a second HUE connector built on A_IHConn_Javascript: its name,
 * short name, description, icon and wizard class. Through getJsFileName it gives the base class
 * the script name "HUEConnectorV2".
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

/**
 * HUE Bridge Connector V2
 *
 */
public class IHConn_HUEJS extends A_IHConn_Javascript {
    public static final String CONN_NAME = "Philips HUE (V2)";
    public static final int CONN_DESCRIPTION = ResourceIds.StringIds.pref_hue_description;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;
    public static final String CONN_SHORTNAME = "HUV2";
    public static final int CONN_ICON = ResourceIds.DrawableRes.system_hue;

    private static final String TAG = "IHConn_HomeeJS";

    public IHConn_HUEJS(IHMain mainInstance) {
		this(mainInstance, null);
	}
	
	public IHConn_HUEJS(IHMain mainInstance, String uniqueId) {
		super(mainInstance, uniqueId);
	}

    @Override
    public String getDescription() {
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }
    
	@Override
	public Bitmap getIconBitmap() {
        // Decoding failures are logged and return null instead of propagating.
        try {
            return BitmapFactory.decodeResource(mIHm.getContext().getResources(), IHConn_HUEJS.CONN_ICON);
        }
        catch(Exception e) {
            IHUtils.logError(TAG, "Could not read connector icon", e);
        }
        return null;
	}

    @Override
    public String getJsFileName() {
        return "HUEConnectorV2";
    }

    @Override
	public String getName() {
		return IHConn_HUEJS.CONN_NAME;
	}

	@Override
	public String getShortName() {
		return IHConn_HUEJS.CONN_SHORTNAME;
	}

}
