/*
 * Room details dialog with a fixed info icon: for each device returned by group.getDevices(false)
 * it adds a bold header with the device name followed by that device's detail rows.
 */
package com.galnono.common.widgets;

import android.app.Activity;
import android.widget.TableLayout;

import com.galnono.common.R;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.groups.IHGroup;

/**
 * Details of a room: the details of each of its visible devices, under the device's name.
 */
public class GroupDetailsDialog extends DetailsDialog {

    private final IHGroup group;

    public GroupDetailsDialog(Activity activity, IHGroup group) {
        super(activity);
        this.group = group;
    }

    @Override
    protected CharSequence getDetailsTitle() {
        return group.getName();
    }

    @Override
    protected int getDetailsIcon() {
        return R.drawable.ic_info_outline_black_48dp;
    }

    @Override
    protected void fillDetails(TableLayout table) {
        // A device whose getCustomDetails returns null gets only its header row.
        for (IHDevice device : group.getDevices(false)) {
            addHeader(table, device.getName());
            addRows(table, device.getCustomDetails());
        }
    }
}
