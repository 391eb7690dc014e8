/*
 * A dashboard tile for an events device that acts as a button: a tap opens EventsActivity for that
 * device once askConfirmationIfNeeded lets the action run. changeIconDefault picks the icon in
 * order: a custom icon name, then a custom icon URL, then the bundled events drawable. It uses
 * that drawable only in demo mode or when the device's status has no icon of its own. Icon loads
 * go through the dashboard Picasso downloader into the icon view and are skipped when
 * iconUnChanged reports no change. In demo mode the attach hook disables the button text, and
 * setupWidget registers no click listener.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.common.IHMain;
import com.galnono.common.conf.DashIconChooserDialog;
import com.galnono.common.devices.DevEvents;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;

public class WidgetEventsDash extends IHDashDeviceWidget implements ICustomizableIcon {
    /**
     * Layout resource and description string id for this widget type.
     */
    public static int WIDGET_LAYOUTRESOURCE = LayoutIds.widget_events_dash;
    public static int WIDGET_DESCRIPTION = StringIds.widget_events_dash_desc;
    private static final String TAG = "IH_WidgetPlaylistDash";

    /**
     * Makes the attach-time setup run once per attach, until onDetachedFromWindow clears it.
     */
    private boolean mAttached = false;

    public WidgetEventsDash(Context context) {
        this(context, null);
    }

    public WidgetEventsDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    public void changeIconDefault() {
        if (this.customDefaultIconImage() != null) {
            changeIcons(IHUtils.iconUriForName(getContext(), this.customDefaultIconImage()), 0);
        } else if (this.customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(this.customDefaultIconUrl()), 0);
        } else {
            DevEvents dev = (DevEvents) mDevice;
            // When none of these conditions holds, no icon is set here, so any icon the device's
            // status supplies stays in place.
            if (isDemoMode || (dev == null || dev.getStatus() == null || !dev.getStatus().hasIcon())) {
                changeIcons(DashIconChooserDialog.getIconIdxFromResource(DrawableRes.wid2_events));
            }
        }
    }

    @Override
    public void changeIcons(int iconIdx) {
        // Get icon
        if (iconUnChanged(iconIdx)) {
            return;
        }
        ImageView iv = (ImageView) findViewById(ViewIds.icon);
        if (iv != null) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconIdx, 0)).noFade().into(iv);
        }
    }

    @Override
    public void changeIcons(Uri iconUri, int iconIdx) {
        if (this.iconUnChanged(iconUri, iconIdx)) {
            return;
        }
        ImageView iv = (ImageView) findViewById(ViewIds.icon);
        // Only slot 0 maps to this tile's icon view; other indexes are ignored after the unchanged
        // check.
        if (iv != null && iconIdx == 0) {
            mIHm.getDashIconsPicassoDownloader().load(iconUri).noFade().into(iv);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!this.mAttached) {
            this.mAttached = true;

            // In demo mode the button text stays visible but neither accepts taps nor looks
            // enabled.
            if (isDemoMode()) {
                TextView buttonsText = (TextView) findViewById(ViewIds.msw_button);
                buttonsText.setClickable(false);
                buttonsText.setEnabled(false);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.mAttached) {
            this.mAttached = false;
        }
    }

    @Override
    public void setupWidget() {
        // Set static device icon for events
        ImageView iv = (ImageView) findViewById(ViewIds.icon);
        // The events icon and menu label are set before super.setupWidget() runs, and only outside
        // demo mode and when a device is bound.
        if (!isDemoMode() && iv != null && mDevice != null) {
            iv.setImageResource(DrawableRes.wid2_events);
            TextView msText = (TextView) findViewById(ViewIds.msw_button);
            msText.setText(StringIds.menu_events);
        }

        super.setupWidget();

        // Listen to clicks
        if (!isDemoMode() && mDevice != null) {
            // Tapping anywhere on the tile routes through showButtonPopup.
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showButtonPopup();
                }
            });
        }
    }

    @Override
    public void updateWidget() {
        super.updateWidget();

        this.updateUIElements();
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        return device instanceof DevEvents;
    }

    public void showButtonPopup() {
        // Does nothing unless the bound device is a DevEvents.
        if (validateDevice(mDevice)) {
            askConfirmationIfNeeded(new IDashAction() {
                @Override
                public void performAction() {
                    Intent intent = new Intent(mIHm.getContext(), EventsActivity.class);
                    // The receiving activity gets the device's unique id under the "devid" extra.
                    intent.putExtra("devid", mDevice.getUniqueId());
                    mIHm.getCurrentIHDevActivity().startActivity(intent);
                }
                @Override
                public void cancelAction() { }
            });
        }
    }
}
