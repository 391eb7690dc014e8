/*
 * Dashboard widget for a DevStation that adds an available-stands value to the station's connector
 * name and generic data value. Each updateWidget call first runs the generic data update. It then
 * fills demo placeholders or device values, marking unknown status when either the connector name
 * or the stands value is null. Both icons are reloaded on every update from the theme's
 * DEV_STATION and DEV_STAND dash indices.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevStation;
import com.galnono.common.devices.IHDevice;

/**
 * Station widget implementation, also showing available stands.
 */
public class WidgetStationDash2 extends WidgetGenericDataDash {
    public static int WIDGET_LAYOUTRESOURCE = R.LayoutIds.widget_station_dash_2;
    public static int WIDGET_DESCRIPTION = R.StringIds.widget_station_dash_2_desc;

    protected boolean valueToUse = false;

    /**
     * Constructor.
     */
    public WidgetStationDash2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // ============================================================================================
    // Widget setup and configuration
    // ============================================================================================

    @Override
    public void updateWidget() {
        super.updateWidget();
        final TextView genericVal = (TextView) findViewById(R.ViewIds.val_gen);
        final TextView genericConn = (TextView) findViewById(R.ViewIds.conn);
        final TextView standsLabel = (TextView) findViewById(R.ViewIds.val_stand);
        // Demo mode fills all three labels with placeholders and returns before touching the
        // device or icons.
        if (isDemoMode) {
            genericVal.setText("value 1");
            genericConn.setText("service");
            standsLabel.setText("value 2");
            return;
        }

        if (mDevice != null && validateDevice(mDevice)) {
            String cName = ((DevStation) mDevice).getConnectorName();
            if (cName == null) {
                genericConn.setText("N/A");
                handleUnknownStatus(true);
            } else {
                genericConn.setText(String.valueOf(cName));
            }
        }

        // Outside demo mode the stands label is optional. A null stands value shows "N/A" and
        // flags unknown status, the same as a missing connector name.
        if (standsLabel != null) {
            if (mDevice != null && validateDevice(mDevice)) {
                String sVal = ((DevStation) mDevice).getAvailableStands();
                if (sVal == null) {
                    standsLabel.setText("N/A");
                    handleUnknownStatus(true);
                } else {
                    standsLabel.setText(sVal);
                }
            }
        }

        // Icons come only from the current icon set and are reloaded on each update, so a theme
        // change shows up at the next refresh.
        ImageView d = (ImageView) findViewById(R.ViewIds.data_icon);
        if (d != null) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(mIHm.mCurIcons.DEV_STATION.dash, 0)).noFade().into(d);
        }
        d = (ImageView) findViewById(R.ViewIds.stand_icon);
        if (d != null) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(mIHm.mCurIcons.DEV_STAND.dash, 0)).noFade().into(d);
        }
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        // Only DevStation instances are accepted, and this check guards every cast in
        // updateWidget.
        return device instanceof DevStation;
    }
}
