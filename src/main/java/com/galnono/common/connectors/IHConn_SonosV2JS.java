/*
 * Supplies metadata for the non-deprecated Sonos connector over A_IHConn_Javascript. Its
 * description and icon resource ids are the same as in IHConn_SonosJS, while the name, short code
 * and script name differ, and getTypeConnector is inherited unchanged. The description and icon
 * are resolved on each call through the context of mIHm.
 */
package com.galnono.common.connectors;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_SonosV2JS extends A_IHConn_Javascript {
    private static final String TAG = "IH_Conn_SonosV2JS";

    public IHConn_SonosV2JS(IHMain ihm) {
        // Forwards a null ID.
        super(ihm, null);
    }

    public IHConn_SonosV2JS(IHMain ihm, String ID) {
        super(ihm, ID);
    }


    public static final int     CONN_DESCRIPTION    = ResourceIds.StringIds.pref_sonos_description;
    public static final String  CONN_NAME           = "Sonos";
    /**
     * This short code differs from SO, so the two Sonos connectors can be told apart by it.
     */
    public static final String  CONN_SHORTNAME      = "SO2";
    public static final int     CONN_ICON           = ResourceIds.DrawableRes.sonosconnector;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    @Override
    public String getName() {
        return CONN_NAME;
    }

    @Override
    public String getShortName() {
        return CONN_SHORTNAME;
    }

    @Override
    public Bitmap getIconBitmap() {
        Bitmap icon = null;
        try {
            Resources r = mIHm.getContext().getResources();
            icon = BitmapFactory.decodeResource(r, CONN_ICON);
        } catch(Exception e) {
            IHUtils.logError(TAG, "Could not read connector icon", e);
        }
        // May be null: decoding failures and caught exceptions both end here, the latter after
        // logging.
        return icon;
    }

    @Override
    public String getDescription() {
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public String getJsFileName() {
        return "SonosV2Connector";
    }

}
