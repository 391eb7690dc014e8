/*
 * Second-style bike station dashboard widget. It runs the generic station update, then loads fixed
 * bike station and stand icons into two image views if the layout has them, and it accepts only
 * DevBikeStation devices.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevBikeStation;
import com.galnono.common.devices.IHDevice;

public class WidgetBikeStationDash2 extends WidgetStationDash2 {
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_bike_station_dash_2;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_bike_station_dash_2_desc;

    protected boolean valueToUse=false;

    public WidgetBikeStationDash2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {
        // The base update runs first, and the fixed icons are applied on top of it.
        super.updateWidget();
        // Add more specific images
        ImageView view = (ImageView)findViewById(ResourceIds.ViewIds.data_icon);
        if (view != null) {
            this.mIHm.getDashIconsPicassoDownloader()
                    .load(IHMain.dashIcon(mIHm.mCurIcons.DEV_BIKE_STATION.dash, 0)).noFade().into(view);
        }
        // Same pattern for the stand icon, using the stand dashboard icon at index 0.
        view = (ImageView)findViewById(ResourceIds.ViewIds.stand_icon);
        if (view != null) {
            this.mIHm.getDashIconsPicassoDownloader()
                    .load(IHMain.dashIcon(mIHm.mCurIcons.DEV_STAND.dash, 0)).noFade().into(view);
        }
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        // Rejects null and any other device type.
        return device instanceof DevBikeStation;
    }

}
