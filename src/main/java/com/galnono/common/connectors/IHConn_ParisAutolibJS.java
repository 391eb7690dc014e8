/*
 * Supplies the fixed metadata of one script-driven data connector built on A_IHConn_Javascript:
 * display name, short code, type string, localized description, icon and script name. Most getters
 * return constants and need no state. The description and icon are resolved through the context of
 * the IHMain held in mIHm, so those two need that context to be available.
 */
package com.galnono.common.connectors;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_ParisAutolibJS extends A_IHConn_Javascript {
    private static final String TAG = "IHConn_ParisAutolibJS";

    public IHConn_ParisAutolibJS(IHMain ihm) {
        // Forwards a null ID; the other constructor passes a caller-chosen one.
        super(ihm, null);
    }

    public IHConn_ParisAutolibJS(IHMain ihm, String ID) {
        super(ihm, ID);
    }

    public static final int     CONN_DESCRIPTION    = ResourceIds.StringIds.pref_parisautoib_description;
    public static final String  CONN_NAME           = "Autolib Paris";
    public static final String  CONN_SHORTNAME      = "PAL";
    public static final String  CONN_TYPE           = "CONNECTOR_TYPE_DATA";
    public static final int     CONN_ICON           = ResourceIds.DrawableRes.parisautolibconnector;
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
    public String getTypeConnector() { return CONN_TYPE; }

    @Override
    public Bitmap getIconBitmap() {
        Bitmap icon = null;
        try {
            Resources r = mIHm.getContext().getResources();
            // Null is returned both when decodeResource yields nothing and when an exception is
            // caught and logged, so callers must allow for a missing icon.
            icon = BitmapFactory.decodeResource(r, CONN_ICON);
        } catch(Exception e) {
            IHUtils.logError(TAG, "Could not read connector icon", e);
        }
        return icon;
    }

    @Override
    public String getJsFileName() {
        return "ParisAutolibConnector";
    }
}
