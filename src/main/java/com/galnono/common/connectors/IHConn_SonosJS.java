/*
 * Describes a script-driven connector built on A_IHConn_Javascript whose display name marks it
 * deprecated. It shares its description string and icon resource with IHConn_SonosV2JS but keeps
 * its own short code and script name, so the two stay distinct wherever those are used. The type
 * comes from the base class, as no override is given.
 */
package com.galnono.common.connectors;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_SonosJS extends A_IHConn_Javascript {
    private static final String TAG = "IH_Conn_SonosJS";

    public IHConn_SonosJS(IHMain ihm) {
        super(ihm, null);
    }

    public IHConn_SonosJS(IHMain ihm, String ID) {
        super(ihm, ID);
    }


    public static final int     CONN_DESCRIPTION    = ResourceIds.StringIds.pref_sonos_description;
    public static final String  CONN_NAME           = "Sonos (Deprecated)";
    public static final String  CONN_SHORTNAME      = "SO";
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
        // Null after a failed decode or a logged exception.
        return icon;
    }

    @Override
    public String getDescription() {
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public String getJsFileName() {
        // Must stay different from the SonosV2 script name, or both connectors would report the
        // same one.
        return "SonosConnector";
    }

}
