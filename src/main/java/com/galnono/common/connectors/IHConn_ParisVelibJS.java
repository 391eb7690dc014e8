/*
 * Describes a script-driven data connector on top of A_IHConn_Javascript through constant metadata
 * and two resource lookups. Name, short code, type and script name come straight from constants.
 * The description string and icon are read from Android resources through the IHMain context in
 * mIHm each time they are asked for, with nothing cached.
 */
package com.galnono.common.connectors;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_ParisVelibJS extends A_IHConn_Javascript {
    private static final String TAG = "IHConn_ParisVelibJS";

    public IHConn_ParisVelibJS(IHMain ihm) {
        super(ihm, null);
    }

    public IHConn_ParisVelibJS(IHMain ihm, String ID) {
        super(ihm, ID);
    }

    public static final int     CONN_DESCRIPTION    = ResourceIds.StringIds.pref_parisvelib_description;
    public static final String  CONN_NAME           = "Velib Paris";
    public static final String  CONN_SHORTNAME      = "PV";
    public static final String  CONN_TYPE           = "CONNECTOR_TYPE_DATA";
    public static final int     CONN_ICON           = ResourceIds.DrawableRes.parisvelibconnector;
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
        // The resource lookup is not wrapped in a try, so a missing string propagates to the
        // caller, unlike the icon path below.
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public String getTypeConnector() { return CONN_TYPE; }

    @Override
    public Bitmap getIconBitmap() {
        Bitmap icon = null;
        try {
            Resources r = mIHm.getContext().getResources();
            icon = BitmapFactory.decodeResource(r, CONN_ICON);
        } catch(Exception e) {
            IHUtils.logError(TAG, "Could not read connector icon", e);
        }
        // Either a decoded bitmap, or null after a failed decode or a logged exception.
        return icon;
    }

    @Override
    public String getJsFileName() {
        return "ParisVelibConnector";
    }
}
