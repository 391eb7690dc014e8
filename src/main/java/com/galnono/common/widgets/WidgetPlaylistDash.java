/*
 * Dashboard tile for a playlist device that shows an icon and a button labelled with the number of
 * available playlists; tapping the tile opens PlaylistActivity for that device. setupWidget sets
 * the first icon and label, runs the parent setup, and then installs the click handler.
 * updateWidget refreshes the count label. Icons come from a custom image name, a custom URL or the
 * theme's playlist icon, and are loaded through the shared dash Picasso downloader. In demo mode
 * the button is disabled and no click handler is set.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevPlaylist;
import com.galnono.common.devices.IHDevice;

/**
 * Widget for a playlist for Dashboard.
 */
public class WidgetPlaylistDash extends IHDashDeviceWidget implements ICustomizableIcon {
    // Log
    private static final String TAG = "IH_WidgetPlaylistDash";

    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_playlist_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_playlist_dash_desc;

    /**
     * Set on attach and cleared on detach, so the demo-mode button disabling runs once per
     * attachment, even if onAttachedToWindow is called again while still attached.
     */
    private boolean mAttached = false;

    public WidgetPlaylistDash(Context ctx) {
        this(ctx, null);
    }

    public WidgetPlaylistDash(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public void changeIconDefault() {
        // Picks the icon source in priority order: a named custom image turned into a URI, then a
        // custom URL, then the theme's playlist dash icon. In the last case, outside demo mode, a
        // device status that carries its own icon is left in place and not overwritten.
        if(customDefaultIconImage() != null) {
            changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            DevPlaylist sw = (DevPlaylist)mDevice;
            if (!isDemoMode && sw != null && sw.getStatus() != null && sw.getStatus().hasIcon()) {
                // Do nothing if status has an icon
            } else {
                changeIcons(mIHm.mCurIcons.DEV_PLAYLIST.dash);
            }
        }
    }

    @Override
    public void changeIcons(int resid) {
        // iconUnChanged lets repeated calls with the same resource skip the Picasso reload; noFade
        // then swaps the image without the fade animation.
        if (iconUnChanged(resid)) {
            // Id has not changed, don't do anything.
            return;
        }
        ImageView iv = (ImageView) findViewById(ResourceIds.ViewIds.icon);
        if (iv != null)
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(resid, 0)).noFade().into(iv);
    }

    @Override
    public void changeIcons(Uri uri, final int status) {
        // Only status 0 is drawn; other statuses pass the change check but leave the ImageView
        // untouched.
        if (iconUnChanged(uri, status)) {
            // Id has not changed, don't do anything.
            return;
        }

        ImageView iv = (ImageView) findViewById(ResourceIds.ViewIds.icon);
        if (iv != null && status==0) mIHm.getDashIconsPicassoDownloader().load(uri).noFade().into(iv);
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mAttached) {
            mAttached = true;
            // Demo mode disables the button here, and setupWidget also skips the click handler in
            // demo mode, so the tile does not react to taps.
            if (isDemoMode()) {
                // Disable button in demo mode
                TextView btn = (TextView) findViewById(ResourceIds.ViewIds.msw_button);
                btn.setClickable(false);
                btn.setEnabled(false);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAttached) {
            mAttached = false;
        }
    }

    @Override
    public void setupWidget() {
        ImageView iv = (ImageView) findViewById(ResourceIds.ViewIds.icon);
        // Sets the static playlist drawable before super.setupWidget runs; this needs a real
        // device, so in demo mode the layout's own image stays.
        if (!isDemoMode() && iv != null && mDevice != null) {
            iv.setImageResource(ResourceIds.DrawableRes.wid2_playlist);

            // When the status is not tied to the action, nothing else would fill the button, so it
            // gets the "choose action" label.
            if (mDevice instanceof DevPlaylist && !((DevMultiSwitch)mDevice).isStatusLinkedToAction()) {
                // In case this is a multiswitch, with no link to status, we need to set a label manually
                TextView btnPwrState = (TextView) findViewById(ResourceIds.ViewIds.msw_button);
                btnPwrState.setText(ResourceIds.StringIds.menu_chooseaction);
            }
        }

        super.setupWidget();

        if (!isDemoMode() && mDevice != null) {
            // Each tap records the action through trackWidgetAction before opening the popup.
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackWidgetAction();
                    showButtonPopup();
                }
            });
        }
    }

    public void showButtonPopup() {
        // The device type is checked again at tap time, so a mismatched device makes the tap do
        // nothing. The activity launches only after askConfirmationIfNeeded calls performAction,
        // and it learns which device to show from the "devid" extra.
        if(validateDevice(mDevice)) {
            askConfirmationIfNeeded(new IDashAction() {
                @Override
                public void performAction() {
                    Intent intent = new Intent(mIHm.getContext(),PlaylistActivity.class);
                    intent.putExtra("devid",mDevice.getUniqueId());
                    mIHm.getCurrentIHDevActivity().startActivity(intent);
                }

                @Override
                public void cancelAction() {}
            });
        }
    }

    /**
     * Update current widget.
     */
    @Override
    public void updateWidget() {
        super.updateWidget();

        if (!isDemoMode && mDevice != null) {
            final DevPlaylist dev = (DevPlaylist) mDevice;
            final TextView btnPwrState = (TextView) findViewById(ResourceIds.ViewIds.msw_button);

            try {
                String text;
                // The label counts the keys of the available-values map: 0 gives the
                // empty-playlist text, and 3 gives playlist_button formatted with 3. Any exception
                // while reading the map is logged and the previous label is kept.
                final int length = dev.getAvailableValues().keySet().size();
                if (length == 0) {
                    // No playlists
                    text = getContext().getString(ResourceIds.StringIds.playlist_empty);
                }
                else {
                    text = getContext().getString(ResourceIds.StringIds.playlist_button, length);
                }
                btnPwrState.setText(text);
            } catch (Exception e) {
                IHUtils.logWarnWithError(TAG, "Problem getting button text", e);
            }
        }
        // Runs in demo mode too, so the shared UI elements are refreshed even when the label is
        // not.
        updateUIElements();
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        return (device instanceof DevPlaylist);
    }
}
