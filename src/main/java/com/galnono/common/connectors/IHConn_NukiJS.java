/*
 * Script-backed connector whose behaviour lives entirely in A_IHConn_Javascript. This class
 * supplies the script name "NukiConnector", the short name "NK", the display name, the description
 * and the icon. Unlike the data connectors beside it, it does not override getTypeConnector, so
 * the base class's value applies.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_NukiJS extends A_IHConn_Javascript {

    private static final String TAG = "IHConn_NukiJS";
    public static final String CONN_SHORTNAME = "NK";
    public static final String CONN_NAME = "Nuki";
    public static final int CONN_DESCRIPTION = R.string.pref_nuki_description;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;
    public static final int CONN_ICON = R.drawable.nukiconnector;

    public IHConn_NukiJS(IHMain _ihm) {
        this(_ihm, null);
    }

    /**
     * All setup is left to the base constructor; this class adds no state of its own.
     */
    public IHConn_NukiJS(IHMain _ihm, String uniqueID) {
        super(_ihm, uniqueID);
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
    public String getName() {
        return CONN_NAME;
    }

    @Override
    public Bitmap getIconBitmap() {
        Bitmap bmp = null;
        try {
            // Any exception from decoding is logged and null is returned, so callers must accept a
            // missing icon.
            bmp = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
        }
        catch (Exception ex) {
            IHUtils.logError(TAG, "Could not read connector icon", ex);
        }
        return bmp;
    }

    @Override
    public String getJsFileName() {
        // Script name given to the base class.
        return "NukiConnector";
    }

}
