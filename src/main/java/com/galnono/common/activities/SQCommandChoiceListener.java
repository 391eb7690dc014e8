package com.galnono.common.activities;

import android.content.DialogInterface;

import com.galnono.common.connectors.IHConn_SQBlaster;
import com.galnono.common.connectors.sqblaster.SQCommandInfo;

/**
 * Choice in the "other commands" list of the SQBlaster remote screen: sends that command's IR
 * code to the screen's device.
 */
final class SQCommandChoiceListener implements DialogInterface.OnClickListener {

    private final SQBlasterDeviceActivity host;
    private final String[] choices;

    SQCommandChoiceListener(SQBlasterDeviceActivity host, String[] choices) {
        this.host = host;
        this.choices = choices;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SQCommandInfo command = host.otherCommands.get(choices[which]);
        if (command != null) {
            ((IHConn_SQBlaster) host.device.getConnector()).sendSQBlast(host.deviceKey, command.ir_data);
        }
    }
}
