/*
 * Connects the ECO-RT2 script to the JavaScript connector base and provides the labels and icon
 * shown for it. Construction is pure delegation to the superclass. The description and icon are
 * read lazily from the IHMain's context on each call, and the type falls back to the base class.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

/**
 * ECO-RT2 connector
 */
public class IHConn_ECORT2JS extends A_IHConn_Javascript {
    private final static String TAG = "IH_Conn_ECORT2JS";
    public final static int CONN_DESCRIPTION = ResourceIds.StringIds.pref_ecort2_description;
    public final static int CONN_ICON = ResourceIds.DrawableRes.system_gce;
    public final static String CONN_NAME = "ECO-RT2";
    public final static String CONN_SHORTNAME = "RT2";
    public final static Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;


    public IHConn_ECORT2JS(IHMain ihm) {
        super(ihm, null);
    }

    /**
     * Passes the stored configuration straight through; any parsing is up to the base.
     */
    public IHConn_ECORT2JS(IHMain ihm, String configuration) {
        super(ihm, configuration);
    }

    @Override
    public String getJsFileName() {
        // Plain script name; no extension or location is added here.
        return "ECORT2Connector";
    }

    @Override
    public String getDescription() {
        // Looked up per call, so a locale change is reflected the next time it is read.
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public Bitmap getIconBitmap() {
        try {
            // Decoding errors are logged and reported as a null bitmap, so callers must tolerate
            // having no icon.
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
