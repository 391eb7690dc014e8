/*
 * Joins the European Environment Agency script to the JavaScript connector base and declares it a
 * data connector. Apart from the constructors, which only delegate, every method returns a
 * constant or resolves a resource id through the IHMain's context. The icon lookup catches
 * exceptions and returns null, whereas the description lookup lets them escape.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

/**
 * European connector
 */
public class IHConn_EuropeanJS extends A_IHConn_Javascript {
    private final static String TAG = "IHConn_EuropeanJS";
    public final static int CONN_DESCRIPTION = ResourceIds.StringIds.pref_european_description;
    public final static int CONN_ICON = ResourceIds.DrawableRes.europeanconnector;
    public final static String CONN_NAME = "European Environment Agency";
    public final static String CONN_SHORTNAME = "EP";
    public final static String CONN_TYPE = "CONNECTOR_TYPE_DATA";
    public final static Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;


    /**
     * The one-argument form forwards null as the configuration.
     */
    public IHConn_EuropeanJS(IHMain ihm) {
        super(ihm, null);
    }

    public IHConn_EuropeanJS(IHMain ihm, String configuration) {
        super(ihm, configuration);
    }

    @Override
    public String getJsFileName() {
        // Returned without any path or file extension.
        return "EuropeanConnector";
    }

    @Override
    public String getDescription() {
        // getString throws for an unknown id, and it is not caught here, unlike the icon lookup
        // below.
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public Bitmap getIconBitmap() {
        try {
            // Returns null either when BitmapFactory cannot decode the resource or after logging a
            // thrown exception.
            return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
        } catch (Exception e) {
            IHUtils.logError(TAG, "Could not read connector icon", e);
            return null;
        }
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
    public String getTypeConnector() {
        // Same type string as the Citibike connector; connectors that don't override this get the
        // base class's value.
        return CONN_TYPE;
    }
}
