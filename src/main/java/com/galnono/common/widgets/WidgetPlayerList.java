/*
 * List row for a media player device that shows the device's name and icon and opens a
 * PlayerDeviceDialog when the row is tapped or its player button is pressed. setupWidget sets the
 * name, calls updateWidget, which only runs the inherited updateUIElements, and then attaches the
 * button listener.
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
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevPlayer;

public class WidgetPlayerList extends IHWidget{

    public WidgetPlayerList(Context context) {
        super(context);
    }

    public WidgetPlayerList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void changeIcons(int resIcon) {
        ImageView im;
        im = (ImageView) findViewById(ViewIds.device_icon);
        // The icon index is turned into a list-sized drawable through IHMain.listIcon, with 0 as
        // its second argument.
        im.setImageResource(IHMain.listIcon(resIcon,0));
    }

    @Override
    public void changeIcons(Bitmap bm, int intRank) {
        // Bitmaps of any rank other than 0 are ignored.
        if (intRank == 0) {
            ImageView im = (ImageView) findViewById(ViewIds.device_icon);
            im.setImageBitmap(bm);
        }
    }

    @Override
    public void changeIcons(String url) {
        ImageView im = (ImageView) findViewById(ViewIds.device_icon);
        // A width of 0 lets Picasso scale the image to computeHeight() pixels tall while keeping
        // its aspect ratio.
        Picasso.with(getContext())
                .load(url)
                .resize(0, computeHeight())
                .into(im);
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_PLAYER.list;
    }

    public void onItemClick(IHDevActivity activity){
        showPlayerDialog();
    }

    /**
     * Fills in the UI with the device data and wires the player button.
     */
    public void setupWidget(){
        ((TextView)findViewById(ViewIds.device_name)).setText(mDevice.getName());
        updateWidget();
        ((Button)findViewById(ViewIds.playerButton)).setOnClickListener(
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPlayerDialog();
                }
            }
        );
    }

    public void showPlayerDialog() {
        // The bound device must be a DevPlayer, or this cast throws.
        DevPlayer playerVirt = (DevPlayer) mDevice;
        PlayerDeviceDialog dialog;
        // The dialog is built on mDetailedHAActivity, reached through the device's connector, not
        // on the activity passed to onItemClick.
        dialog = new PlayerDeviceDialog(mDevice.getConnector().getIHMain().mDetailedHAActivity, playerVirt);
        try {
            // Any exception thrown by show is caught and its stack trace printed.
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateWidget() {
        updateUIElements();
    }
}
