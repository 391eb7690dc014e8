/*
 * Shows an audio-video device as a widget with its name, an icon and a button that opens
 * SQBlasterDeviceActivity. setupWidget first records the remote drawable as the current icon. For
 * devices on the SQBlaster connector, it then looks up the device's configured type and may swap
 * in a matching icon. Icon changes by resource id all go through changeIconResource, which keeps
 * currentIconResource in step with the image so the button can pass that id to the activity.
 * updateWidget does nothing, and getCustomDetails returns null.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.DrawableResIds;
import com.galnono.common.ViewIds;
import com.galnono.common.activities.SQBlasterDeviceActivity;
import com.galnono.common.conf.IconTable;
import com.galnono.common.connectors.IHConn_SQBlaster;
import com.galnono.common.connectors.sqblaster.SQDevice;
import com.galnono.common.devices.DevAVDevice;

import java.util.LinkedHashMap;

public class WidgetAVDeviceList extends IHWidget {

    int currentIconResource;

    public WidgetAVDeviceList(Context context) {
        super(context);
    }

    public WidgetAVDeviceList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {
    }

    @Override
    public void setupWidget() {
        // This only records the fallback id passed to the activity; the image view itself is not
        // changed here.
        currentIconResource = DrawableResIds.wid_remote;

        if (mDevice.getConnector() instanceof IHConn_SQBlaster) {
            // The cast expects SQBlaster devices to be DevAVDevice instances carrying an SQDevice
            // as custom data, whose key selects the stored configuration.
            SQDevice sqd = (SQDevice)(((DevAVDevice) mDevice).getCustomData());
            setTypedIcon(((IHConn_SQBlaster)mDevice.getConnector()).getDeviceConfiguration(sqd.key).device_type);
        }

        TextView txt = (TextView) findViewById(ViewIds.device_name);
        txt.setText(mDevice.getName());

        final Button button = (Button) findViewById(ViewIds.view_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Context ctx = button.getContext();
                Intent intent = new Intent(ctx, SQBlasterDeviceActivity.class);
                Bundle b = new Bundle();
                b.putString("devid", mDevice.getUniqueId());
                b.putInt("iconresource", currentIconResource);
                intent.putExtras(b);
                ctx.startActivity(intent);
            }
        });
    }

    private void setTypedIcon(String device_type) {
        // A custom icon, meaning custIcon is zero or above, takes precedence, so the type is
        // applied only when custIcon is negative; null or empty types are skipped.
        if ((custIcon < 0) && (device_type != null) && (!device_type.equals(""))) {
            int icon = -1;
            if (device_type.equals("TV")) {
                icon = DrawableResIds.wid_tv;
            } else if (device_type.equals("Home Theater System")) {
                icon = DrawableResIds.wid_speakers;
            } else if (device_type.equals("Set Top Box")) {
                icon = DrawableResIds.wid_satellite;
            }
            // Unmatched types leave icon at -1, so the remote icon id set in setupWidget stays
            // current.
            if (icon > 0) {
                changeIconResource(icon);
            }
        }
    }

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        return null;
    }

    @Override
    public void changeIcons(Bitmap resBitmap) {
        // A bitmap icon does not touch currentIconResource, so the button still passes the last
        // resource id.
        ImageView imageView = (ImageView) findViewById(ViewIds.device_icon);
        imageView.setImageBitmap(resBitmap);
    }

    @Override
    public void changeIcons(int resource) {
        // Column 0 of the table row for the given index is the drawable id used here.
        changeIconResource(IconTable.iconResources[resource][0]);
    }

    private void changeIconResource(int resourceID) {
        ImageView imageView = (ImageView) findViewById(ViewIds.device_icon);
        imageView.setImageResource(resourceID);
        currentIconResource = resourceID;
    }

}
