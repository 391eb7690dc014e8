/*
 * Defines the WizzConso connector as a JavaScript-based connector that adds no logic of its own:
 * it supplies fixed identity values, a description and icon from app resources, a configuration
 * wizard class, and the script file name. Both constructors defer to the base class, differing
 * only in the code value passed.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

public class IHConn_WizzConsoJS extends A_IHConn_Javascript {

    private static final String TAG = "IHConn_WizzConsoJS";
    public static final String CONN_NAME = "WizzConso";
    public static final String CONN_SHORTNAME = "WZC";
    public static final int CONN_DESCRIPTION = ResourceIds.StringIds.pref_wizzconso_description;
    public static final int CONN_ICON = ResourceIds.DrawableRes.wizzconsoconnector;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    /**
     * Passes null as the code to the base constructor, while the two-argument form forwards the
     * given code.
     */
    public IHConn_WizzConsoJS(IHMain ihmain) {
        super(ihmain, null);
    }

    public IHConn_WizzConsoJS(IHMain ihmain, String code) {
        super(ihmain, code);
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
        // Resolved through the main object's context on each call rather than cached.
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public Bitmap getIconBitmap() {
        // A failed decode is logged and yields null, so callers must accept a missing icon.
        try {
            return BitmapFactory.decodeResource(mIHm.getContext().getResources(),
                    CONN_ICON);
        } catch (Exception ex) {
            IHUtils.logError(TAG, "Could not read connector icon", ex);
        }
        return null;
    }

    @Override
    public String getJsFileName() {
        // A fixed name with no path or extension.
        return "WizzConsoConnector";
    }
}
