/*
 * List-row counterpart of the playlist dashboard widget that shows the device name, an icon and a
 * button labelled with the number of playlists; the button opens PlaylistActivity for the device.
 * setupWidget fills in the name, leaves the label to updateWidget and then wires the button. There
 * is no demo-mode check or confirmation step in this row.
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
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.devices.DevPlaylist;

/**
 * Widget for playlist
 */
public class WidgetPlaylistList extends IHWidget {
    // Log
    private final static String TAG = "IH_WidgetPlaylistList";

    /**
     * Constructor - Standard
     *
     * @param context
     */
    public WidgetPlaylistList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetPlaylistList(Context context) {
        super(context);
    }

    @Override
    public void changeIcons(int resid) {
        ImageView iv = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
        iv.setImageResource(IHMain.listIcon(resid, 0));
    }

    @Override
    public void changeIcons(String usedIconUrl) {
        ImageView iv = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
        // Passing a width of 0 to Picasso's resize keeps the aspect ratio, so the image is scaled
        // to the row's computed height.
        Picasso.with(getContext()).load(usedIconUrl).resize(0, computeHeight()).into(iv);
    }

    @Override
    public void changeIcons(Bitmap bmp, int status) {
        // Only status 0 updates the row icon; a bitmap for any other status is ignored.
        if (status == 0) {
            ImageView iv = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
            iv.setImageBitmap(bmp);
        }
        // Other statuses (e.g. High or Low) are not handled here
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_PLAYLIST.list;
    }

    /**
     * Set up widget. Update widget title and button.
     *
     */
    @Override
    public void setupWidget() {
        // Casts without a type check, so the bound device must already be a DevPlaylist when this
        // runs.
        DevPlaylist sw = (DevPlaylist) mDevice;

        final TextView tv = (TextView) findViewById(ResourceIds.ViewIds.device_name);
        tv.setText(sw.getName());
        Button btnPwrState = (Button) findViewById(ResourceIds.ViewIds.msw_button);
        // The label is set by updateWidget so setup and later refreshes share one code path; the
        // listener is attached afterwards.
        updateWidget(); //Deals with button text

        btnPwrState.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showButtonPopup();
            }
        });
    }

    public void showButtonPopup() {
        // The application object is cast to GalnoNoApplication to reach the main controller. Its
        // current device activity starts PlaylistActivity with the device id in the "devid" extra.
        GalnoNoApplication context = (GalnoNoApplication) getContext().getApplicationContext();
        Intent intent = new Intent(context, PlaylistActivity.class);
        intent.putExtra("devid",mDevice.getUniqueId());
        context.getIhMain().getCurrentIHDevActivity().startActivity(intent);
    }

    /**
     * Update the button text with the number of playlists
     */
    @Override
    public void updateWidget() {
        DevPlaylist sw = (DevPlaylist) mDevice;

        final Button btnPwrState = (Button) findViewById(ResourceIds.ViewIds.msw_button);
        // The empty-playlist text is the default, so a null map or an exception while counting
        // still leaves the button with that label. Otherwise 2 keys give playlist_button formatted
        // with 2.
        String text = getContext().getString(ResourceIds.StringIds.playlist_empty);
        if (sw.getAvailableValues() != null) {
            try {
                final int length = sw.getAvailableValues().keySet().size();
                if (length == 0) {
                    // No playlists
                    text = getContext().getString(ResourceIds.StringIds.playlist_empty);
                }
                else {
                    text = getContext().getString(ResourceIds.StringIds.playlist_button, length);
                }
            } catch (Exception e) {
                IHUtils.logWarnWithError(TAG, "Problem getting button text", e);
            }
        }
        btnPwrState.setText(text);
        updateUIElements();
    }
}
