/*
 * Links the Fitbit script to the JavaScript connector base and supplies the strings and icon shown
 * for it. The display name is the constant "Fitbit", while the script name and log tag use
 * FlexFitbit. The constructors only delegate; the type is inherited.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

/**
 * FlexFitbit connector
 */
public class IHConn_FlexFitbitJS extends A_IHConn_Javascript {
    private final static String TAG = "IHConn_FlexFitbitJS";
    public final static int CONN_DESCRIPTION = ResourceIds.StringIds.pref_flexfitbit_description;
    public final static int CONN_ICON = ResourceIds.DrawableRes.flexfitbitconnector;
    public final static String CONN_NAME = "Fitbit";
    public final static String CONN_SHORTNAME = "FF";
    public final static Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    /**
     * Delegates with a null configuration, for a connector that has no saved settings yet.
     */
    public IHConn_FlexFitbitJS(IHMain ihm) {
        super(ihm, null);
    }

    public IHConn_FlexFitbitJS(IHMain ihm, String configuration) {
        super(ihm, configuration);
    }

    @Override
    public String getJsFileName() {
        // Must stay FlexFitbitConnector even though the display name differs; only the bare name
        // is returned.
        return "FlexFitbitConnector";
    }

    @Override
    public String getDescription() {
        // Resolved through the context of the IHMain held by the base, on every call.
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public Bitmap getIconBitmap() {
        try {
            // A decode failure logs under TAG and yields null; callers must handle a connector
            // with no icon.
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
