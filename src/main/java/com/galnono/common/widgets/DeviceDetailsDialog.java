/*
 * Details dialog for one device: title and icon come from the device, and rows come from the
 * widget's handler when one was given, otherwise from the device's getCustomDetails.
 */
package com.galnono.common.widgets;

import android.app.Activity;
import android.widget.TableLayout;

import com.galnono.common.devices.IHDevice;

/**
 * Details of a device: the rows its widget gives (ICustomDetailsHandler), else the device's own.
 */
public class DeviceDetailsDialog extends DetailsDialog {

    private final ICustomDetailsHandler handler;
    private final IHDevice device;

    public DeviceDetailsDialog(Activity activity, ICustomDetailsHandler handler, IHDevice device) {
        super(activity);
        this.handler = handler;
        this.device = device;
    }

    @Override
    protected CharSequence getDetailsTitle() {
        return device.getName();
    }

    @Override
    protected int getDetailsIcon() {
        return device.getDefaultDeviceIcon();
    }

    @Override
    protected void fillDetails(TableLayout table) {
        // A null handler falls back to the device; a null map from either gives an empty table.
        addRows(table, handler != null ? handler.getCustomDetails() : device.getCustomDetails());
    }
}
