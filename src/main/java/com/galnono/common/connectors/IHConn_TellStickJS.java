/*
 * Reports the name, short code, description, icon and script name for a script-driven connector
 * derived from A_IHConn_Javascript. Constants answer most getters, while the description and icon
 * need the context held by mIHm and are loaded from resources each time. With no type constant and
 * no getTypeConnector override, the type comes from the base class.
 */
package com.galnono.common.connectors;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

/**
 * Tellstick extension.
 */
public class IHConn_TellStickJS extends A_IHConn_Javascript {
    private static final String TAG = "IHConn_TellStickJS";

    public IHConn_TellStickJS(IHMain ihm) {
        // Forwards a null ID; the second constructor forwards a caller's ID.
        super(ihm, null);
    }

    public IHConn_TellStickJS(IHMain ihm, String ID) {
        super(ihm, ID);
    }

    public static final int     CONN_DESCRIPTION    = ResourceIds.StringIds.pref_tellstick_description;
    public static final String  CONN_NAME           = "TellStick";
    public static final String  CONN_SHORTNAME      = "TS";
    public static final int     CONN_ICON           = ResourceIds.DrawableRes.tellstickconnector;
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
        // Null if decoding produced nothing or threw; a throw is also logged.
        return icon;
    }

    @Override
    public String getJsFileName() {
        // Fixed string; no check is made here that the script exists.
        return "TellStickConnector";
    }



}
