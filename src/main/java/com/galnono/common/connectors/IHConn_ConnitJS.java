/*
 * Binds the Connit script to the JavaScript connector base and supplies its name, short name,
 * localized description and icon. Its connector type is not overridden and comes from the base
 * class. Both constructors only forward to the superclass, so any setup of state happens there.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

/**
 * Connit connector
 */
public class IHConn_ConnitJS extends A_IHConn_Javascript {
    private final static String TAG = "IHConn_ConnitJS";
    public final static int CONN_DESCRIPTION = ResourceIds.StringIds.pref_connit_description;
    public final static int CONN_ICON = ResourceIds.DrawableRes.system_connit;
    public final static String CONN_NAME = "Connit";
    public final static String CONN_SHORTNAME = "CO";
    public final static Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;


    /**
     * Use when no stored configuration exists yet; null is forwarded for the configuration.
     */
    public IHConn_ConnitJS(IHMain ihm) {
        super(ihm, null);
    }

    public IHConn_ConnitJS(IHMain ihm, String configuration) {
        super(ihm, configuration);
    }

    @Override
    public String getJsFileName() {
        // Bare script identifier, no path or extension.
        return "ConnitConnector";
    }

    @Override
    public String getDescription() {
        // Uses the context held by the inherited mIHm, so that field must be set by the base
        // constructor before this runs.
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public Bitmap getIconBitmap() {
        try {
            // Any failure while decoding is logged under TAG and turned into a null return instead
            // of being propagated.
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
