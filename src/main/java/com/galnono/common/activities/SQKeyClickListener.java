package com.galnono.common.activities;

import android.view.View;

import com.galnono.common.connectors.IHConn_SQBlaster;

/**
 * Button of the SQBlaster remote screen: sends its IR code to the screen's device.
 */
final class SQKeyClickListener implements View.OnClickListener {

    private final SQBlasterDeviceActivity host;
    private final String irData;

    SQKeyClickListener(SQBlasterDeviceActivity host, String irData) {
        this.host = host;
        this.irData = irData;
    }

    @Override
    public void onClick(View v) {
        ((IHConn_SQBlaster) host.device.getConnector()).sendSQBlast(host.deviceKey, irData);
    }
}
