/*
 * Hooks the Flower Power script into the JavaScript connector base and supplies its display
 * metadata. Both constructors only hand their arguments to the superclass, and the type is not
 * overridden. Description and icon are resolved on demand through the IHMain context, and only the
 * icon path guards against exceptions.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

/**
 * Flower Power connector
 */
public class IHConn_FlowerPowerJS extends A_IHConn_Javascript {
    private final static String TAG = "IH_Conn_FlowerPowerJS";
    public final static int CONN_DESCRIPTION = ResourceIds.StringIds.pref_flowerpower_description;
    public final static int CONN_ICON = ResourceIds.DrawableRes.flowerpowerconnector;
    public final static String CONN_NAME = "Flower Power";
    public final static String CONN_SHORTNAME = "FP";
    public final static Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;


    public IHConn_FlowerPowerJS(IHMain ihm) {
        super(ihm, null);
    }

    /**
     * The configuration string is passed through unchanged; this class neither reads nor stores
     * it.
     */
    public IHConn_FlowerPowerJS(IHMain ihm, String configuration) {
        super(ihm, configuration);
    }

    @Override
    public String getJsFileName() {
        // Bare script name with no directory or extension.
        return "FlowerPowerConnector";
    }

    @Override
    public String getDescription() {
        // A fresh lookup each time, so it picks up the current locale.
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public Bitmap getIconBitmap() {
        try {
            // Exceptions are logged with TAG and swallowed, and null is returned both then and
            // when decoding fails.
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
}
