/*
 * Defines the Ubiwizz connector, built on A_IHConn_Javascript, which names its script through
 * getJsFileName. The static createNewUbiwizz needs no instance: it writes a new preferences file
 * for one connector and registers that file's key with PrefsCommon. Instances built from IHMain
 * report the fixed name, short name, description and icon. The short name UW is used in both
 * places, and here it starts the preferences key.
 */
package com.galnono.common.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.ResourceIds;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;
import com.galnono.common.conf.PrefsCommon;

/**
 * Ubiwizz connector.
 */
public class IHConn_UbiwizzJS extends A_IHConn_Javascript {
    private static final String TAG = "IH_Conn_UbiwizzJS";

    // Connector's constants
    public static final String CONN_NAME = "Ubiwizz";
    public static final String CONN_SHORTNAME = "UW";
    public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;
    public static final int CONN_DESCRIPTION = ResourceIds.StringIds.pref_ubiwizz_description;
    public static final int CONN_ICON = ResourceIds.DrawableRes.ubiwizzconnector;

    //Constructor
    public IHConn_UbiwizzJS(IHMain ihm) {
        this(ihm, null);
    }
    public IHConn_UbiwizzJS(IHMain ihm, String uniqueId) {
        super(ihm, uniqueId);
    }

    /* **********************************************************************
     * ************************ Configuration methods ***********************
     * **********************************************************************/
    public static void createNewUbiwizz(Context context, String name,
                                          String login, String password) {
        // Underscores become hyphens, so the only underscore left in the key built below is the
        // one after the short name; for example the name my_box gives uniqueId my-box and the
        // preferences file UW_my-box.
        String uniqueId = name.replace("_", "-");
        // commit() writes synchronously, so the login, password, refresh value, system name,
        // activation flag and uniqueId are stored before the connector is registered below; the
        // refresh interval is kept as the string 5000 rather than a number.
        context.getSharedPreferences(CONN_SHORTNAME + "_" + uniqueId,
                Context.MODE_PRIVATE)
                .edit()
                .putString("ubiwizz_login", login)
                .putString("ubiwizz_password", password)
                .putString("ubiwizz_refresh", "5000")
                .putString("pref_systemname", context.getString(ResourceIds.StringIds.mywizzbox))
                .putBoolean("pref_activated", true)
                .putString("uniqueId", uniqueId)
                .commit();
        // The key passed here must be built exactly like the preferences file name above, or the
        // registered connector would point at a different file.
        PrefsCommon.addConnectorToPrefs(context, CONN_SHORTNAME + "_" + uniqueId, false);
    }

    /* **********************************************************************
     * **************************** Getters/Setters *************************
     * **********************************************************************/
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
        // Any exception from decoding is logged and turned into a null return rather than passed
        // to the caller.
        try {
            return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
        }
        catch(Exception ex) {
            IHUtils.logError(TAG, "Could not read connector icon", ex);
        }
        return null;
    }

    @Override
    public String getJsFileName() {
        return "UbiwizzConnector";
    }
}
