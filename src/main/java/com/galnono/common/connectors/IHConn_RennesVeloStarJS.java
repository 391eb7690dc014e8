/*
 * Defines a data connector over A_IHConn_Javascript whose getters report constants for name, short
 * code, type and script name. They also load a description string and an icon bitmap from app
 * resources via mIHm. The display name embeds an accented e as a Unicode escape, which keeps the
 * source ASCII-only.
 */
package com.galnono.common.connectors;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_RennesVeloStarJS extends A_IHConn_Javascript {
    private static final String TAG = "IHConn_RennesVeloStarJS";

    public IHConn_RennesVeloStarJS(IHMain ihm) {
        // A null ID goes to the base class here; the second constructor forwards the given one.
        super(ihm, null);
    }

    public IHConn_RennesVeloStarJS(IHMain ihm, String ID) {
        super(ihm, ID);
    }

    public static final int     CONN_DESCRIPTION    = ResourceIds.StringIds.pref_rennesvelostar_description;
    public static final String  CONN_NAME           = "LE v\u00E9lo STAR Rennes";
    public static final String  CONN_SHORTNAME      = "RVS";
    public static final String  CONN_TYPE           = "CONNECTOR_TYPE_DATA";
    public static final int     CONN_ICON           = ResourceIds.DrawableRes.rennesvelostarconnector;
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
    public String getDescription() {
        // Unlike getIconBitmap, this lookup is not guarded, so a resource error reaches the
        // caller.
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public String getTypeConnector() { return CONN_TYPE; }

    @Override
    public Bitmap getIconBitmap() {
        Bitmap icon = null;
        try {
            Resources r = mIHm.getContext().getResources();
            icon = BitmapFactory.decodeResource(r, CONN_ICON);
        } catch(Exception e) {
            IHUtils.logError(TAG, "Could not read connector icon", e);
        }
        return icon;
    }

    @Override
    public String getJsFileName() {
        // Plain constant; nothing here confirms that a matching script exists.
        return "RennesVeloStarConnector";
    }
}
