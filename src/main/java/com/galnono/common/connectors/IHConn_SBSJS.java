/*
 * Names and illustrates a script-driven connector derived from A_IHConn_Javascript: a constant
 * name, short code and script name, plus a description and icon loaded via the context of mIHm. It
 * sets no type constant and leaves getTypeConnector to the base class.
 */
package com.galnono.common.connectors;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

/**
 * Controller for SBS Sensors Board
 */
public class IHConn_SBSJS extends A_IHConn_Javascript {
    /**
     * Icon errors from this class are logged under this tag, IH_Conn_SBSJS, which is what to
     * filter on.
     */
    private static final String TAG = "IH_Conn_SBSJS";

    public IHConn_SBSJS(IHMain ihm) {
        super(ihm, null);
    }

    public IHConn_SBSJS(IHMain ihm, String ID) {
        super(ihm, ID);
    }


    public static final int     CONN_DESCRIPTION    = ResourceIds.StringIds.pref_sbs_description;
    public static final String  CONN_NAME           = "Smart Board Sensors";
    public static final String  CONN_SHORTNAME      = "SBS";
    public static final int     CONN_ICON           = ResourceIds.DrawableRes.sbsconnector;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    @Override
    public String getName() {
        return CONN_NAME;
    }

    @Override
    public String getShortName() {
        return CONN_SHORTNAME;
    }

    @Override
    public Bitmap getIconBitmap() {
        Bitmap icon = null;
        try {
            Resources r = mIHm.getContext().getResources();
            icon = BitmapFactory.decodeResource(r, CONN_ICON);
        } catch(Exception e) {
            IHUtils.logError(TAG, "Could not read connector icon", e);
        }
        // Returns null both on an empty decode and after a caught, logged exception.
        return icon;
    }

    @Override
    public String getDescription() {
        // Resolved afresh on each call from the current context resources.
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public String getJsFileName() {
        return "SBSConnector";
    }

}
