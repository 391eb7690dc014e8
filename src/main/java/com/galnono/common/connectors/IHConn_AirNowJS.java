/*
 * Describes the Air Now connector by overriding A_IHConn_Javascript with constants: a display
 * name, a two-letter short name, a localized description, an icon, the data connector type and the
 * script name. No method here does more than return or load one of those constants. What the
 * connector fetches therefore depends on the parent class and on the script named by
 * getJsFileName.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

/**
 * AirNow JS connector class.
 */
public class IHConn_AirNowJS extends A_IHConn_Javascript {

    /**
     * Tag for the single log call, made when the icon fails to load.
     */
    private static final String TAG = "IHConn_AirNowJS";

    // Connector type constant
    public static final String CONN_TYPE = "CONNECTOR_TYPE_DATA";

    // Connector constant definition
    public static final int CONN_DESCRIPTION = ResourceIds.StringIds.pref_airnow_description;
    public static final String CONN_NAME = "Air Now";
    public static final String CONN_SHORTNAME = "AN";
    public static final int CONN_ICON = ResourceIds.DrawableRes.airnowconnector;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    /**
     * Construct a new AirNow JS connector.
     *
     * @param ihm IHMain object.
     */
    public IHConn_AirNowJS(IHMain ihm) {
        super(ihm, null);
    }

    /**
     * Construct an existing AirNow JS connector.
     *
     * @param ihm IHMain object.
     * @param id Unique identifier.
     */
    public IHConn_AirNowJS(IHMain ihm, String id) {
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
            // decodeResource returns null when the resource cannot be decoded, and any exception
            // is logged and swallowed, so callers must cope with a null bitmap. Nothing is cached,
            // so every call decodes again.
            bmp = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
        } catch (Exception e) {
            IHUtils.logError(TAG, "Could not read connector icon", e);
        }
        return bmp;
    }

    @Override
    public String getJsFileName() {
        return "AirNowConnector";
    }

    @Override
    public String getTypeConnector() {
        return CONN_TYPE;
    }
}
