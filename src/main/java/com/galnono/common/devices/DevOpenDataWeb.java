/*
 * Web service device that hides its address: it is typed as a service, its status is not marked
 * unknown, and the "URL" row is dropped from the details that DevWeb builds.
 */
package com.galnono.common.devices;

import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

import java.util.LinkedHashMap;

public class DevOpenDataWeb extends DevWeb {

    public DevOpenDataWeb(IHConnector ihconn, String did) {
        super(ihconn, did);
        setType(DEVTYPE_SERVICE);
        setStatusUnknown(false);
    }
    
    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        // Remove URL
        LinkedHashMap<String, String> options = super.getCustomDetails();
        
        // Only the "URL" key is removed, and the remaining rows keep their order.
        if(options.containsKey("URL"))
        {
            options.remove("URL");
        }

        return options;
    }
    
    /**
     * Get default device icon.
     */
    @Override
    public int getDefaultDeviceIcon() {
        return IHMain.listIcon(mIHm.mCurIcons.DEV_OPEN_DATA.list, 0);
    }
    
}
