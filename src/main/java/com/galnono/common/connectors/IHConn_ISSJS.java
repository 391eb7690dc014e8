/*
 * Defines the ISS connector as an A_IHConn_Javascript subclass with fixed metadata and the script
 * base name "ISSConnector". Its static addNewSystem builds an instance, copies the supplied
 * parameters into its settings, saves them, and then registers the id in the common connector
 * preferences.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.R;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;
import com.galnono.common.conf.PrefsCommon;

import java.util.HashMap;

public class IHConn_ISSJS extends A_IHConn_Javascript {
    private static final String TAG = "IHConn_ISSJS";

    public static final String CONN_NAME = "GalnoNo Standard System";
    public static final String CONN_SHORTNAME = "ISS";
    public static final int CONN_DESCRIPTION = R.string.pref_iss_description;
    public static final int CONN_ICON = R.drawable.system_iss;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    public IHConn_ISSJS(IHMain ihm) {
        super(ihm, null);
    }

    public IHConn_ISSJS(IHMain ihm, String uniqueId) {
        super(ihm, uniqueId);
    }

    /* Main */

    public static void addNewSystem(IHMain ihm, String uniqueId, HashMap<String, Object> params) {
        // The instance only serves to write settings under uniqueId; it is not kept or returned.
        IHConn_ISSJS newSystem = new IHConn_ISSJS(ihm, uniqueId);
        // Save parameters
        for (String key : params.keySet()) {
            // Only String and Boolean values are stored. An Integer is logged and dropped, and
            // null or any other type is skipped silently. A null params map throws
            // NullPointerException at keySet().
            Object val = params.get(key);
            if (val instanceof String) {
                newSystem.setSetting_Str(key, (String) val);
            } else if (val instanceof Boolean) {
                newSystem.setSetting_Bool(key, (Boolean) val);
            } else if (val instanceof Integer) {
                IHUtils.logErrorMessage(TAG, "Unhandled Integer value in conf init");
            }
        }
        // Settings are saved before the id is added to the connector list.
        newSystem.savePrefs();
        PrefsCommon.addConnectorToPrefs(ihm.getContext(), uniqueId, false);
    }

    /* Overrides */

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
        // Returns null after logging if the icon cannot be decoded.
        Bitmap image = null;
        try {
            image = BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
        } catch (Exception e) {
            IHUtils.logError(TAG, "Could not read connector icon", e);
        }
        return image;
    }

    @Override
    public String getJsFileName() {
        return "ISSConnector";
    }
}
