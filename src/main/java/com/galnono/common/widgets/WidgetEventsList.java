/*
 * A list-row widget for an events device: it shows the device name and a "View" button that opens
 * EventsActivity for that device. The button's click goes through showButtonPopup. That method
 * reaches IHMain through the application context and starts the activity from the current device
 * activity. The changeIcons overloads all set the device_icon view.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.devices.DevEvents;
import com.galnono.common.ResourceIds.ViewIds;

public class WidgetEventsList extends IHWidget {
    private static final String TAG = "IH_WidgetEventsList";

    public WidgetEventsList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetEventsList(Context context) {
        super(context);
    }

    @Override
    public void setupWidget() {
        // The cast assumes the bound device is a DevEvents and has been set before setup.
        DevEvents dev = (DevEvents) mDevice;
        TextView title = (TextView) findViewById(ViewIds.device_name);
        title.setText(dev.getName());

        // Button
        Button modeButton = (Button) findViewById(ViewIds.msw_button);
        // updateWidget only refreshes the shared UI elements, so it is run before the button is
        // configured.
        this.updateWidget();
        modeButton.setText("View");
        modeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showButtonPopup();
            }
        });
    }

    @Override
    public void updateWidget() {
        this.updateUIElements();
    }

    public void showButtonPopup() {
        GalnoNoApplication app = (GalnoNoApplication) getContext().getApplicationContext();
        Intent intent = new Intent(app, EventsActivity.class);
        // The device's unique id is passed under the "devid" extra.
        intent.putExtra("devid", mDevice.getUniqueId());
        app.getIhMain().getCurrentIHDevActivity().startActivity(intent);
    }

    @Override
    protected int getDefaultIconIdx() {
        // Uses the list variant of the events icon from the current icon set.
        return this.mIHm.mCurIcons.DEV_EVENTS.list;
    }

    @Override
    public void changeIcons(int iconIdx) {
        ImageView iv = (ImageView) findViewById(ViewIds.device_icon);
        iv.setImageResource(IHMain.listIcon(iconIdx, 0));
    }

    @Override
    public void changeIcons(Bitmap bmp, int iconIdx) {
        // Only slot 0 is shown in this row; bitmaps for any other index are ignored.
        if (iconIdx == 0) {
            ImageView iv = (ImageView) findViewById(ViewIds.device_icon);
            iv.setImageBitmap(bmp);
        }
    }

    @Override
    public void changeIcons(String url) {
        ImageView iv = (ImageView) findViewById(ViewIds.device_icon);
        // In Picasso, width 0 keeps the aspect ratio while scaling to computeHeight().
        Picasso.with(getContext()).load(url).resize(0, computeHeight()).into(iv);
    }

}
