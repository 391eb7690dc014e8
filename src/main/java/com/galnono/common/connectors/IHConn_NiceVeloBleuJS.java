/*
 * Script-backed data connector that adds nothing of its own beyond identity. Everything it does
 * comes from A_IHConn_Javascript, which receives the script name "NiceVeloBleuConnector", the
 * short name "NVB", the display name, the description string, the icon and the data-connector type
 * through the overrides below.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

/*
 * JS connector for VeloBleu.
 */
public class IHConn_NiceVeloBleuJS extends A_IHConn_Javascript {

    private static final String TAG = "IHConn_NiceVeloBleuJS";
    public static final String CONN_SHORTNAME = "NVB";
    public static final String CONN_NAME = "Vélo Bleu Nice";
    public static final int CONN_DESCRIPTION = R.string.pref_nicevelobleu_description;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;
    public static final int CONN_ICON = R.drawable.nicevelobleuconnector;
    public static final String CONN_TYPE = "CONNECTOR_TYPE_DATA";

    /**
     * The one-argument constructor passes a null unique id to the main constructor.
     */
    public IHConn_NiceVeloBleuJS(IHMain _ihm) {
        this(_ihm, null);
    }

    public IHConn_NiceVeloBleuJS(IHMain _ihm, String uniqueID) {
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
            // Decoding happens inside a try, so a bad resource is logged and the method returns
            // null rather than throwing.
            bmp = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
        }
        catch (Exception ex) {
            IHUtils.logError(TAG, "Could not read connector icon", ex);
        }
        return bmp;
    }

    @Override
    public String getTypeConnector() {
        // Returns CONNECTOR_TYPE_DATA, the type constant declared above.
        return CONN_TYPE;
    }

    @Override
    public String getJsFileName() {
        // Script name this connector hands to A_IHConn_Javascript.
        return "NiceVeloBleuConnector";
    }

}
