/*
 * Ties the demo script to the JavaScript connector base by overriding only the script name. Name,
 * short name, description, icon and type all come from inherited methods.
 */
package com.galnono.common.connectors;

import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;

/**
 * Demo connector
 */
public class IHConn_DemoJS extends A_IHConn_Javascript {
    private final static String TAG = "IH_Conn_DemoJS";
    public final static int CONN_DESCRIPTION = ResourceIds.StringIds.pref_demo_description;
    public static int CONN_ICON = ResourceIds.DrawableRes.demo_icon;
    private final static String CONN_SHORTNAME = "DE";
    public final static Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

    public IHConn_DemoJS(IHMain ihm, String configuration) {
        super(ihm, configuration);
    }

    public IHConn_DemoJS(IHMain ihm) {
        // Forwards a null configuration, for a connector that has not been set up yet.
        super(ihm, null);
    }

    @Override
    public String getJsFileName() {
        return "DemoConnector";
    }
}
