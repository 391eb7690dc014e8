/*
 * Dashboard widget for a DevStation that shows a generic data value, the name of the station's
 * connector and one icon. updateWidget runs the generic data update first. It then fills
 * placeholders in demo mode, or shows the connector name, falling back to "N/A" and unknown status
 * when the name is null. Icons go only into the data_icon view, from a custom name, a custom URL
 * or the theme's DEV_STATION dash index.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevStation;
import com.galnono.common.devices.IHDevice;

/**
 * Station widget implementation.
 */
public class WidgetStationDash extends WidgetGenericDataDash implements ICustomizableIcon {
    public static int WIDGET_LAYOUTRESOURCE = R.LayoutIds.widget_station_dash;
    public static int WIDGET_DESCRIPTION = R.StringIds.widget_station_dash_desc;

    protected boolean valueToUse = false;

    /**
     * Constructor.
     */
    public WidgetStationDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // ============================================================================================
    // Widget setup and configuration
    // ============================================================================================

    @Override
    public void changeIconDefault() {
        // A custom icon name takes priority over a custom URL, and the theme's station icon index
        // is used last.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_STATION.dash);
        }
    }

    @Override
    public void changeIcons(int iconIdx) {
        // Skips reloading when the base class reports the index as already applied.
        if (iconUnChanged(iconIdx)) {
            return;
        }
        ImageView d = (ImageView) findViewById(R.ViewIds.data_icon);
        if (d != null) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconIdx, 0)).noFade().into(d);
        }
    }

    @Override
    public void changeIcons(Uri iconUri, int iconType) {
        if (iconUnChanged(iconUri, iconType)) {
            return;
        }
        ImageView d = (ImageView) findViewById(R.ViewIds.data_icon);
        // Only slot 0 applies to this widget. A null Uri clears the image rather than keeping the
        // previous one.
        if (d != null && iconType == 0) {
            if (iconUri != null) {
                mIHm.getDashIconsPicassoDownloader().load(iconUri).noFade().into(d);
            } else {
                d.setImageDrawable(null);
            }
        }
    }

    @Override
    public void updateWidget() {
        super.updateWidget();
        final TextView genericVal = (TextView) findViewById(R.ViewIds.val_gen);
        final TextView genericConn = (TextView) findViewById(R.ViewIds.conn);
        // Demo mode shows fixed placeholder texts and returns before the device is read, so both
        // text views must exist in the layout.
        if (isDemoMode) {
            genericVal.setText("value");
            genericConn.setText("service");
            return;
        }

        if (mDevice != null && validateDevice(mDevice)) {
            String cName = ((DevStation) mDevice).getConnectorName();
            // A missing connector name shows "N/A" and marks the widget status as unknown.
            if (cName == null) {
                genericConn.setText("N/A");
                handleUnknownStatus(true);
            } else {
                genericConn.setText(String.valueOf(cName));
            }
        }
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        return device instanceof DevStation;
    }
}
