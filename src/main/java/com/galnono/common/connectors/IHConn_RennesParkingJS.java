/*
 * Describes a data connector for the A_IHConn_Javascript base with constant metadata, so an
 * instance always reports the same name, short code, type and script name. Only the description
 * and icon touch the running app, resolving CONN_DESCRIPTION and CONN_ICON through the context of
 * mIHm each time.
 */
package com.galnono.common.connectors;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_RennesParkingJS extends A_IHConn_Javascript {
    private static final String TAG = "IHConn_RennesParkingJS";

    public IHConn_RennesParkingJS(IHMain ihm) {
        super(ihm, null);
    }

    public IHConn_RennesParkingJS(IHMain ihm, String ID) {
        super(ihm, ID);
    }

    public static final int     CONN_DESCRIPTION    = ResourceIds.StringIds.pref_rennesparking_description;
    public static final String  CONN_NAME           = "Parking Rennes";
    public static final String  CONN_SHORTNAME      = "RP";
    /**
     * Same type string as the other data connectors in this package; getTypeConnector returns it
     * as is.
     */
    public static final String  CONN_TYPE           = "CONNECTOR_TYPE_DATA";
    public static final int     CONN_ICON           = ResourceIds.DrawableRes.rennesparkingconnector;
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
        // Calls getString on every request, so the text follows the device language; there is no
        // fallback if the id is missing.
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
        // Callers get null on a decode failure or after a logged exception.
        return icon;
    }

    @Override
    public String getJsFileName() {
        return "RennesParkingConnector";
    }
}
