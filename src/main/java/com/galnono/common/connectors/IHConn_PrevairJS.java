/*
 * Reports fixed identity data for a data connector based on A_IHConn_Javascript and loads its text
 * and icon from app resources. The display name holds a Unicode right single quotation mark
 * written as an escape, so it renders as an apostrophe. The getters keep no state of their own,
 * and the resource-backed ones rely on the context of mIHm.
 */
package com.galnono.common.connectors;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_PrevairJS extends A_IHConn_Javascript {
    private static final String TAG = "IHConn_PrevairJS";

    public IHConn_PrevairJS(IHMain ihm) {
        super(ihm, null);
    }

    public IHConn_PrevairJS(IHMain ihm, String ID) {
        super(ihm, ID);
    }

    public static final int     CONN_DESCRIPTION    = ResourceIds.StringIds.pref_prevair_description;
    public static final String  CONN_NAME           = "Prev\u2019Air";
    public static final String  CONN_SHORTNAME      = "PA";
    public static final String  CONN_TYPE           = "CONNECTOR_TYPE_DATA";
    public static final int     CONN_ICON           = ResourceIds.DrawableRes.prevairconnector;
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
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public String getTypeConnector() { return CONN_TYPE; }

    @Override
    public Bitmap getIconBitmap() {
        Bitmap icon = null;
        try {
            Resources r = mIHm.getContext().getResources();
            // A failure here is logged under TAG and turned into a null return.
            icon = BitmapFactory.decodeResource(r, CONN_ICON);
        } catch(Exception e) {
            IHUtils.logError(TAG, "Could not read connector icon", e);
        }
        return icon;
    }

    @Override
    public String getJsFileName() { return "PrevairConnector"; }
}
