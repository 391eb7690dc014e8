/*
 * Defines the Kodi connector as an A_IHConn_Javascript subclass with fixed metadata and the script
 * base name "KodiConnector".
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.R;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

public class IHConn_KodiJS extends A_IHConn_Javascript {
    private static final String TAG = "IH_Conn_KodiJS";

    /**
     * Longer than what getName reports: getName returns plain "Kodi", so code reading CONN_NAME
     * and code calling getName see different strings.
     */
    public static final String CONN_NAME = "Kodi / XBMC";
    public static final String CONN_SHORTNAME = "KD";
    public static final int CONN_DESCRIPTION = R.string.pref_kodi_description;
    public static final int CONN_ICON = R.drawable.kodiconnector;
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    public IHConn_KodiJS(IHMain ihm) {
        // Passes a null unique id to the superclass.
        super(ihm, null);
    }

    public IHConn_KodiJS(IHMain ihm, String uniqueId) {
        super(ihm, uniqueId);
    }

    @Override
    public String getName() {
        return "Kodi";
    }

    @Override
    public String getShortName() {
        return CONN_SHORTNAME;
    }

    @Override
    public String getDescription() {
        // Resolved via the context on each call, so it follows the current locale.
        return mIHm.getContext().getString(CONN_DESCRIPTION);
    }

    @Override
    public Bitmap getIconBitmap() {
        // Decoding exceptions are logged under TAG and the method returns null.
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
        return "KodiConnector";
    }
}
