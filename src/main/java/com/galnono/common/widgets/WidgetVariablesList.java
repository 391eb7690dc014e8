/*
 * List-row widget for a Variables device that shows the device name and list icon. Its button
 * opens a VariablesDialog over the detailed activity, where the variables themselves are shown.
 * updateWidget only refreshes the shared UI elements.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevVariables;

/**
 * A widget for the Variables device.
 */
public class WidgetVariablesList extends IHWidget {

    public WidgetVariablesList(Context ctx) {
        super(ctx);
    }

    public WidgetVariablesList(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public void changeIcons(int iconId) {
        ImageView icon = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
        // Maps the icon id to a list-sized drawable at index 0.
        icon.setImageResource(IHMain.listIcon(iconId, 0));
    }

    @Override
    public void changeIcons(Bitmap theIcon, int iconId) {
        // Only index 0 replaces the image; a bitmap for any other index is ignored.
        if (iconId == 0) {
            ImageView icon = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
            icon.setImageBitmap(theIcon);
        }
    }

    @Override
    public void changeIcons(String iconUrl) {
        ImageView icon = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
        Picasso imgLoader = Picasso.with(getContext());
        // A width of 0 tells Picasso to scale to the computed height while keeping the aspect
        // ratio.
        imgLoader.load(iconUrl).resize(0, computeHeight()).into(icon);
    }

    @Override
    protected int getDefaultIconIdx() {
        return this.mIHm.mCurIcons.DEV_VARIABLE.list;
    }

    @Override
    public void setupWidget() {
        TextView text = (TextView) findViewById(ResourceIds.ViewIds.device_name);
        // The name is set once here; updateWidget does not refresh it.
        text.setText(mDevice.getName());

        updateWidget();

        // Handle click
        Button theIHM = (Button) findViewById(ResourceIds.ViewIds.showButton);
        theIHM.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DevVariables theDevice = (DevVariables) mDevice;
                VariablesDialog theDial = new VariablesDialog(
                        mDevice.getConnector().getIHMain().mDetailedHAActivity,
                        theDevice);

                // Any exception from showing the dialog is printed, and the click otherwise does
                // nothing.
                try {
                    theDial.show();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void updateWidget() {
        updateUIElements();
    }
}
