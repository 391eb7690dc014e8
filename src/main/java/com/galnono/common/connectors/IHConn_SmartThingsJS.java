/*
 * Provides identity and presentation data for a script-driven connector built on
 * A_IHConn_Javascript. Name, short code and script name are constants, while the description and
 * icon are read from resources via the context of mIHm. No type constant is declared and
 * getTypeConnector is not overridden, so the base class answers that.
 */
package com.galnono.common.connectors;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_SmartThingsJS extends A_IHConn_Javascript {
    private static final String TAG = "IHConn_SmartThingsJS";

    public IHConn_SmartThingsJS(IHMain ihm) {
        // Passes a null ID; use the two-argument constructor to keep a specific one.
        super(ihm, null);
    }

    public IHConn_SmartThingsJS(IHMain ihm, String ID) {
        super(ihm, ID);
    }

    public static final int     CONN_DESCRIPTION    = ResourceIds.StringIds.pref_smartthings_description;
    public static final String  CONN_NAME           = "SmartThings";
    public static final String  CONN_SHORTNAME      = "ST";
    public static final int     CONN_ICON           = ResourceIds.DrawableRes.smartthingsconnector;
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
    public String getDescription() {
        return mIHm.getContext().getString(CONN_DESCRIPTION);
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
        // Null here means no icon: either decoding returned nothing, or an exception was logged
        // and swallowed.
        return icon;
    }

    @Override
    public String getJsFileName() {
        return "SmartThingsConnector";
    }
}
