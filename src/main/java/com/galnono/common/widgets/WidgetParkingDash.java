/*
 * Dashboard tile for a parking device built on WidgetGenericDataDash: the parent's updateWidget
 * runs first, then this class writes the connector name into its own label. Icons go to the
 * data_icon view, and changeIconDefault picks a custom image name, a custom URL or the built-in
 * parking icon, in that order of preference.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevParking;
import com.galnono.common.devices.IHDevice;

public class WidgetParkingDash extends WidgetGenericDataDash implements ICustomizableIcon {

    /**
     * Resources
     */
    public static int WIDGET_LAYOUTRESOURCE = LayoutIds.widget_parking_dash;
    public static int WIDGET_DESCRIPTION = StringIds.widget_parking_dash_desc;

    protected boolean valueToUse = false;

    /**
     * Constructor for Android
     * @param context Context of the application.
     * @param attrs Layout attributes
     */
    public WidgetParkingDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A custom image name wins over a custom URL; both pass valueUse 0, so the Uri overload
     * actually loads them, and only when neither is set does the built-in index apply.
     */
    @Override
    public void changeIconDefault() {
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
        }
        else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        }
        else {
            changeIcons(mIHm.mCurIcons.DEV_PARKING.dash);
        }
    }

    @Override
    public void changeIcons(int valueUse) {
        if (iconUnChanged(valueUse)) {
            return;
        }
        ImageView icon = (ImageView) findViewById(ViewIds.data_icon);
        if (icon != null) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(valueUse, 0)).noFade()
                    .into(icon);
        }
    }

    /**
     * With valueUse 0 a null Uri clears the image instead of loading; any other valueUse changes
     * nothing once past the iconUnChanged check.
     */
    @Override
    public void changeIcons(Uri iconUri, int valueUse) {
        if (iconUnChanged(iconUri, valueUse)) {
            return;
        }
        ImageView iconIdx = (ImageView) findViewById(ViewIds.data_icon);
        if (iconIdx != null) {
            if (valueUse == 0) {
                if (iconUri != null) {
                    mIHm.getDashIconsPicassoDownloader().load(iconUri).noFade().into(iconIdx);
                }
                else {
                    iconIdx.setImageDrawable(null);
                }
            }
        }
    }

    @Override
    public void updateWidget() {

        super.updateWidget();

        TextView parkingValue = (TextView) findViewById(ViewIds.val_gen);
        TextView parkingConnectorName = (TextView) findViewById(ViewIds.conn);

        // Demo mode fills both labels with fixed placeholder text and never reads mDevice.
        if (isDemoMode) {

            parkingValue.setText("value");
            parkingConnectorName.setText("service");

        }
        else {
            // A missing connector name shows "N/A" and calls handleUnknownStatus(true); a device
            // that is null or not a DevParking leaves the labels untouched.
            if (mDevice != null && validateDevice(mDevice)) {

                DevParking device = (DevParking) mDevice;
                String connectorName = device.getConnectorName();

                if (connectorName == null) {
                    parkingConnectorName.setText("N/A");
                    handleUnknownStatus(true);
                } else {
                    parkingConnectorName.setText(String.valueOf(connectorName));
                }
            }
        }
    }

    @Override
    public boolean validateDevice(IHDevice dev) {
        return dev instanceof DevParking;
    }
}
