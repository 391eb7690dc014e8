/*
 * Provides the Divvy Chicago connector's constants to A_IHConn_Javascript: display name, short
 * name "CD", localized description, icon, the data connector type and the script name
 * "ChicagoDivvyConnector". The class holds no state or logic of its own, so its data handling
 * rests on the parent class and that script.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

/**
 * Chicago Divvy JS connector class.
 */
public class IHConn_ChicagoDivvyJS extends A_IHConn_Javascript {

    /**
     * Used only to tag the log message when the icon cannot be read.
     */
    private static final String TAG = "IHConn_ChicagoDivvyJS";

    // Connector type constant
    public static final String CONN_TYPE = "CONNECTOR_TYPE_DATA";

    // Connector constant definition
    public static final int CONN_DESCRIPTION = ResourceIds.StringIds.pref_chicagodivvy_description;
    public static final String CONN_NAME = "Divvy Chicago";
    public static final String CONN_SHORTNAME = "CD";
    public static final int CONN_ICON = ResourceIds.DrawableRes.chicagodivvyconnector;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    /**
     * Construct a new Chicago Divvy JS connector.
     *
     * @param ihm IHMain object.
     */
    public IHConn_ChicagoDivvyJS(IHMain ihm) {
        // Gives the parent a null id; the two-argument form is for a connector that already has a
        // unique identifier.
        super(ihm, null);
    }

    /**
     * Construct an existing Chicago Divvy JS connector.
     *
     * @param ihm IHMain object.
     * @param id Unique identifier.
     */
    public IHConn_ChicagoDivvyJS(IHMain ihm, String id) {
        super(ihm, id);
    }

    @Override
    public String getName() {
        return CONN_NAME;
    }

    @Override
    public String getDescription() {
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public String getShortName() {
        return CONN_SHORTNAME;
    }

    @Override
    public Bitmap getIconBitmap() {
        Bitmap bmp = null;
        try {
            // Null is returned both when decodeResource cannot decode the image and when an
            // exception is logged here, so callers must check for it.
            bmp = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
        } catch (Exception e) {
            IHUtils.logError(TAG, "Could not read connector icon", e);
        }
        return bmp;
    }

    @Override
    public String getJsFileName() {
        return "ChicagoDivvyConnector";
    }

    @Override
    public String getTypeConnector() {
        // Returns CONNECTOR_TYPE_DATA, the same type string as the AirNow, Air Parif and Bicing
        // Barcelona connectors.
        return CONN_TYPE;
    }
}
