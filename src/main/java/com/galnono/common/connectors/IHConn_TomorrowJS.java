package com.galnono.common.connectors;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

/**
 * Tomorrow extension
 */
public class IHConn_TomorrowJS extends A_IHConn_Javascript {
    private static final String TAG = "IHConn_TomorrowJS";

    /**
     * Leaves the ID null; the two-argument form below forwards a caller's ID.
     */
    public IHConn_TomorrowJS(IHMain ihm) {
        super(ihm, null);
    }
    public IHConn_TomorrowJS(IHMain ihm, String ID) {
        super(ihm, ID);
    }

    /**
     * Holds a resource ID, not text; it is resolved against the current context on each
     * getDescription call.
     */
    public static final int     CONN_DESCRIPTION    = ResourceIds.StringIds.pref_tomorrow_description;
    public static final String  CONN_NAME           = "Tomorrow";
    public static final String  CONN_SHORTNAME      = "TO";
    /**
     * Returned by getTypeConnector. Without that override the superclass type would apply instead,
     * as it does for connectors that lack this constant.
     */
    public static final String  CONN_TYPE           = "CONNECTOR_TYPE_DATA";
    public static final int     CONN_ICON           = ResourceIds.DrawableRes.tomorrowconnector;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    /**
     * Get the name of this connector.
     * @return The name of the connector.
     */
    @Override
    public String getName() {
        return CONN_NAME;
    }

    /**
     * Get a short name for this connector.
     * @return The short name.
     */
    @Override
    public String getShortName() {
        return CONN_SHORTNAME;
    }

    /**
     * Connector description.
     * @return Description.
     */
    @Override
    public String getDescription() {
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    /**
     * Get the type of this connector.
     * @return The connector type.
     */
    @Override
    public String getTypeConnector() { return CONN_TYPE; }

    /**
     * Connector icon, as Bitmap.
     * @return The icon. May be null.
     */
    @Override
    public Bitmap getIconBitmap() {
        Bitmap icon = null;
        try {
            Resources r = mIHm.getContext().getResources();
            icon = BitmapFactory.decodeResource(r, CONN_ICON);
        } catch(Exception e) {
            IHUtils.logError(TAG, "Could not read connector icon", e);
        }
        return icon;
    }

    /**
     * Get the JS file name for this connector.
     * @return File name without extension.
     */
    @Override
    public String getJsFileName() {
        return "TomorrowConnector";
    }
}
