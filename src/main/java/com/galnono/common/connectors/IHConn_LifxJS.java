/*
 * Supplies the identity of the LIFX connector on top of A_IHConn_Javascript: its name, short name,
 * localized description, icon and configuration wizard. It also returns the script name that
 * getJsFileName reports for the base class to use.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

public class IHConn_LifxJS extends A_IHConn_Javascript {
    // Activity used for creating/editing the connector.
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;
    // Resources of the connector.
    public static final int CONN_DESCRIPTION = ResourceIds.StringIds.pref_lifx_description;
    public static final int CONN_ICON = ResourceIds.DrawableRes.lifxconnector;
    // Name of the connector.
    public static final String CONN_NAME = "LIFX";
    /**
     * A short tag for the connector, returned by getShortName.
     */
    public static final String CONN_SHORTNAME = "LI";

    // General/static stuff
    private static final String TAG = "IH_Conn_LifxJS";

    public IHConn_LifxJS(IHMain mainObj) {
        // Passes a null unique ID to the base class, the same as calling the two-argument
        // constructor with null.
        super(mainObj, null);
    }

    public IHConn_LifxJS(IHMain mainObj, String uniqueId) {
        super(mainObj, uniqueId);
    }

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
        // Stays null if decoding fails, so callers get null rather than an exception.
        Bitmap bmp = null;

        try {
            bmp = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
        } catch (Exception e) {
            // A missing or undecodable icon is only logged, and no icon is shown for the
            // connector.
            IHUtils.logError(TAG, "Could not read connector icon", e);
        }

        return bmp;
    }

    @Override
    public String getJsFileName() {
        // Each JavaScript connector returns its own script name here.
        return "LifxConnector";
    }
}
