/*
 * Gives a script-driven connector built on A_IHConn_Javascript its name, short code, description,
 * icon and script name. It declares no type constant and does not override getTypeConnector, so
 * that answer comes from the base class. The description and icon are fetched through the context
 * of mIHm on each call.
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
 * Qivivo extension.
 */
public class IHConn_QivivoJS extends A_IHConn_Javascript {
    private static final String TAG = "IHConn_QivivoJS";
    public static final int     CONN_DESCRIPTION    = ResourceIds.StringIds.pref_qivivo_description;
    public static final String  CONN_NAME           = "Qivivo";
    public static final String  CONN_SHORTNAME      = "QV";
    public static final int     CONN_ICON           = ResourceIds.DrawableRes.qivivoconnector;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    public IHConn_QivivoJS(IHMain ihm) {
        // The one-argument form passes a null ID to the base constructor.
        super(ihm, null);
    }

    public IHConn_QivivoJS(IHMain ihm, String ID) {
        super(ihm, ID);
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
        return mIHm.getContext().getString(CONN_DESCRIPTION);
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
        // Null when the icon could not be decoded or read; in the second case the error is logged
        // first.
        return icon;
    }

    @Override
    public String getJsFileName() {
        return "QivivoConnector";
    }



}
