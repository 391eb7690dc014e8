/*
 * Declares the Bose Soundtouch connector as a subclass of A_IHConn_Javascript that only supplies
 * constants: name, short name, localized description, icon and the script name
 * "BoseSoundtouchConnector". Unlike the data connectors here, it defines no CONN_TYPE and does not
 * override getTypeConnector, so its connector type is whatever the parent class returns.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

/**
 * Bose soundtouch JS connector class.
 */
public class IHConn_BoseSoundtouchJS extends A_IHConn_Javascript {

    private static final String TAG = "IHConn_BoseSoundtouchJS";

    // Connector constant definition
    public static final int CONN_DESCRIPTION = ResourceIds.StringIds.pref_bose_description;
    public static final String CONN_NAME = "Bose Soundtouch";
    public static final String CONN_SHORTNAME = "BS";
    public static final int CONN_ICON = ResourceIds.DrawableRes.bosesoundtouchconnector;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    /**
     * Construct a new Bose Soundtouch JS connector.
     *
     * @param ihm IHMain object.
     */
    public IHConn_BoseSoundtouchJS(IHMain ihm) {
        // The null id is what separates this constructor from the one that takes an existing
        // unique identifier.
        super(ihm, null);
    }

    /**
     * Construct an existing Bose Soundtouch JS connector.
     *
     * @param ihm IHMain object.
     * @param id Unique identifier.
     */
    public IHConn_BoseSoundtouchJS(IHMain ihm, String id) {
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
            // A decoding failure gives null, and a thrown exception is logged and also leaves
            // null, so the caller must accept a missing icon.
            bmp = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
        } catch (Exception e) {
            IHUtils.logError(TAG, "Could not read connector icon", e);
        }
        return bmp;
    }

    @Override
    public String getJsFileName() {
        return "BoseSoundtouchConnector";
    }
}
