/*
 * List row for teleinfo meters that reuses the electricity list row. It shows the theme's
 * electricity icon by default and opens a TeleInfoDialog for the device when tapped.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.devices.DevTeleInfo;

public class WidgetTeleInfoList extends WidgetElectricityList {
	public WidgetTeleInfoList(Context context) {
		super(context);
	}
	
	public WidgetTeleInfoList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getDefaultIconIdx() {
		return (mIHm.mCurIcons.DEV_ELEC.list);
	}

    @Override
    public void onItemClick(IHDevActivity activity) {
        // The cast is unchecked, so the bound device must be a DevTeleInfo.
        DevTeleInfo electricity = (DevTeleInfo)mDevice;

        TeleInfoDialog d = new TeleInfoDialog(activity, this, electricity);
        d.show();
    }
}
