/*
 * Supplies the Air Parif connector's identity to A_IHConn_Javascript: name, short name, localized
 * description, icon, the data connector type and the script name "AirParifConnector". It keeps no
 * state of its own, so any fetching or parsing comes from the parent class and that script.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

/**
 * Air Parif JS connector class.
 */
public class IHConn_AirParifJS extends A_IHConn_Javascript {

    private static final String TAG = "IHConn_AirParifJS";

    // Connector type constant
    public static final String CONN_TYPE = "CONNECTOR_TYPE_DATA";

    // Connector constant definition
    public static final int CONN_DESCRIPTION = ResourceIds.StringIds.pref_airparif_description;
    public static final String CONN_NAME = "Air Parif";
    public static final String CONN_SHORTNAME = "AP";
    public static final int CONN_ICON = ResourceIds.DrawableRes.airparifconnector;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    /**
     * Construct a new Air Parif JS connector.
     *
     * @param ihm IHMain object.
     */
    public IHConn_AirParifJS(IHMain ihm) {
        // Passing null instead of an id is the only difference from the two-argument constructor,
        // which takes the connector's existing unique identifier.
        super(ihm, null);
    }

    /**
     * Construct an existing Air Parif JS connector.
     *
     * @param ihm IHMain object.
     * @param id Unique identifier.
     */
    public IHConn_AirParifJS(IHMain ihm, String id) {
        super(ihm, id);
    }

    @Override
    public String getName() {
        return CONN_NAME;
    }

    @Override
    public String getDescription() {
        // The description is looked up through the context on every call, so it follows the string
        // resources of the current configuration.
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
            // The result is null both when decoding fails and when an exception is caught and
            // logged here.
            bmp = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
        } catch (Exception e) {
            IHUtils.logError(TAG, "Could not read connector icon", e);
        }
        return bmp;
    }

    @Override
    public String getJsFileName() {
        return "AirParifConnector";
    }

    @Override
    public String getTypeConnector() {
        return CONN_TYPE;
    }
}
