/*
 * Dashboard widget for teleinfo meters that builds on the electricity dashboard widget. It adds
 * the current tariff period text and a tap action that opens the teleinfo dialog. The meter's min
 * and max go into the widget parameters before the parent setup runs, and updateWidget lets the
 * parent refresh first before filling the fare view.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.galnono.common.ResourceIds;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.devices.DevTeleInfo;
import com.galnono.common.devices.IHDevice;

public class WidgetTeleinfoDash extends WidgetElectricityDash implements ICustomDetailsHandler {
	/**
	 * Dashboard widget that represents a compact view of sensors.
	 */
	public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_teleinfo_dash;
	public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_electricity_dash_desc;

	public WidgetTeleinfoDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean validateDevice(IHDevice device) {
		return (device instanceof DevTeleInfo);
	}

    @Override
    public void setupWidget() {
        // Putting min and max in before super.setupWidget means the parent setup already finds
        // them; each value is stored in its string form.
        if (mParams != null && mDevice != null) {
            mParams.put("min", String.valueOf(((DevTeleInfo)mDevice).getMeterMin()));
            mParams.put("max", String.valueOf(((DevTeleInfo)mDevice).getMeterMax()));
        }

        super.setupWidget();

        // No click listener is set in demo mode. Otherwise a tap is tracked and the dialog opens
        // on the activity currently held by the application's IHMain.
        if (!isDemoMode) setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackWidgetAction();
                IHDevActivity activity = ((GalnoNoApplication)getContext().getApplicationContext()).getIhMain().getCurrentIHDevActivity();
                DevTeleInfo curDev = (DevTeleInfo)mDevice;
                TeleInfoDialog d = new TeleInfoDialog(activity, WidgetTeleinfoDash.this, curDev);
                d.show();
            }
        });
    }
	
	@Override
	public void updateWidget() {
		super.updateWidget();

		TextView fareValue = (TextView)findViewById(ResourceIds.ViewIds.val_fare);
		if (mDevice != null) {
            String ptec = ((DevTeleInfo)mDevice).getPTEC();
            // A null PTEC leaves the fare view showing its previous text.
            if (ptec != null && fareValue != null)
			    fareValue.setText(ptec);
		} else if(fareValue != null) {
			fareValue.setText("N/A");
		}
	}
}
