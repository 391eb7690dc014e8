/*
 * Adapts the inherited Vera UI6 connector to U-control systems by supplying its own wizard,
 * preference fragment, description, icon and preference key prefix. Received JSON must name the
 * U-control virtual device type before it is accepted. Devices with no room are shown by default.
 * Every other behaviour comes from IHConn_VeraUI6.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.UcontrolConfWizardActivity;
import com.galnono.common.conf.UcontrolPrefsFragment;

/**
 * U-control system connector, built on the Vera UI6 connector.
 */
public class IHConn_Ucontrol extends IHConn_VeraUI6 {
    private static final String TAG = "IH_Conn_Ucontrol";

    // Connector's constants
    public static final String CONN_NAME = "U-control system";
    public static final String CONN_SHORTNAME = "UC";
    public static final Class<?> CONN_WIZARD = UcontrolConfWizardActivity.class;
    public static final int CONN_DESCRIPTION = ResourceIds.StringIds.pref_ucontrol_description;
    public static final int CONN_ICON = ResourceIds.DrawableRes.ucontrol_icon;

    /**
     * Points to the XML preference resource for U-control connectors; unlike the constants above
     * it is not declared final.
     */
    public static int CONN_PREFRESOURCE = ResourceIds.XmlRes.prefs_ucontrol;

    //Constructor
    public IHConn_Ucontrol(IHMain ihm) {
        this(ihm, null);
    }
    public IHConn_Ucontrol(IHMain ihm, String uniqueId) {
        super(ihm, uniqueId);

        // Preference fragment class
        prefFragmentClass = UcontrolPrefsFragment.class;
        // Assigned after super() returns, so it uses the veraPKDevice value left by the parent
        // constructor and overwrites any prefix the parent set; a device value of 7 gives UC_7_.
        mPrefix = "UC_" + veraPKDevice + "_";
    }

    /* **********************************************************************
     * ************************* Runnable methods ***************************
     * **********************************************************************/
    @Override
    protected boolean defaultShowNoRoom() {
        // Room-less devices are therefore listed unless the user changes this setting.
        return true;  // NO room > ShowNoRoom
    }

    /* **********************************************************************
     * ************************** HTTPHandler stuff *************************
     * **********************************************************************/
    @Override
    protected boolean checkJson(String data) throws ConnectorException {
        // A plain substring search for the quoted device type; any payload lacking it is rejected
        // with a localized message and code 96, so true is the only value ever returned and
        // failure shows only as the exception.
        if (!data.contains("\"urn:schemas-ucontrol-com:device:UControlVDevice:1\"")) {
            throw new ConnectorException(this, mIHm.getContext().getString(ResourceIds.StringIds.error_ucontrol_data), 96);
        }
        return true;
    }

    /* **********************************************************************
     * **************************** Getters/Setters *************************
     * **********************************************************************/
    @Override
    public Class<?> getWizardClass() {
        return CONN_WIZARD;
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
        // No exception is caught here; BitmapFactory returns null when the resource cannot be
        // decoded, so callers may still receive null.
        return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
    }
}
