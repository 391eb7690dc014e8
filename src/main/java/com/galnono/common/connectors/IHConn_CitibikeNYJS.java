/*
 * Binds the Citibike New York script to the shared JavaScript connector base, filling in the
 * script name and the display metadata the base leaves open. Both constructors only forward to the
 * base; the one-argument form passes a null configuration. The description and icon are looked up
 * through the IHMain's context, so that context must be available before either getter is called.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

/**
 * Citibike connector
 */
public class IHConn_CitibikeNYJS extends A_IHConn_Javascript {
    private final static String TAG = "IHConn_CitibikeNYJS";
    public final static int CONN_DESCRIPTION = ResourceIds.StringIds.pref_citibikeny_description;
    public final static int CONN_ICON = ResourceIds.DrawableRes.citibikenyconnector;
    public final static String CONN_NAME = "Citibike New York";
    public final static String CONN_SHORTNAME = "CBNY";
    public final static String CONN_TYPE = "CONNECTOR_TYPE_DATA";
    public final static Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;


    public IHConn_CitibikeNYJS(IHMain ihm) {
        super(ihm, null);
    }

    /**
     * The configuration string goes to the base unchanged; nothing here reads or checks it.
     */
    public IHConn_CitibikeNYJS(IHMain ihm, String configuration) {
        super(ihm, configuration);
    }

    @Override
    public String getJsFileName() {
        // Returned as a bare name, with no path or extension added.
        return "CitibikeNYConnector";
    }

    @Override
    public String getDescription() {
        // The string is resolved on every call, so it follows the context's current locale; a bad
        // id would throw from getString, since nothing is caught here.
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public Bitmap getIconBitmap() {
        try {
            // decodeResource yields null when the resource can't be decoded, and any thrown
            // exception is logged and also mapped to null, so callers must handle a missing icon.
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
        // Reports this connector as a data connector; Connit, ECO-RT2, Fitbit and Flower Power do
        // not override this and take whatever the base returns.
        return CONN_TYPE;
    }
}
