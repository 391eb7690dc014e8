/*
 * Dashboard tile for an open-data web device that, once attached to a window, shows the device's
 * name and opens WebPageActivity on the device's URL when tapped. onAttachedToWindow does the
 * wiring: name label, updateUIElements and the click listener, or in demo mode an inflated
 * placeholder instead. The icon methods all target the view found by ViewIds.icon, and the
 * changeIcons overloads load through the dashboard Picasso downloader held by mIHm.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.activities.WebPageActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevOpenDataWeb;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;

public class WidgetOpenDataWebLinkDash extends IHDashDeviceWidget implements ICustomizableIcon {

    private static final String TAG = "IH_WidgetOpenDataLinkDash";

    /**
     * Resources
     */
    public static int WIDGET_LAYOUTRESOURCE = LayoutIds.widget_opendata_web_link_dash;
    public static int WIDGET_DESCRIPTION = StringIds.widget_opendata_web_link_dash_desc;

    public WidgetOpenDataWebLinkDash(Context context) {
        this(context, null);
    }
    public WidgetOpenDataWebLinkDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Resets to the built-in open-data dashboard icon, and does nothing when the layout has no
     * icon view.
     */
    @Override
    public void changeIconDefault() {
        ImageView imageView = (ImageView) findViewById(ViewIds.icon);
        if (imageView != null) {
            imageView.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.DEV_OPEN_DATA.dash, 0));
        }
    }

    @Override
    public void changeIcons(int valueUse) {
        if (iconUnChanged(valueUse)) {
            return;
        }
        ImageView imageView = (ImageView) findViewById(ViewIds.icon);
        if (imageView != null) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(valueUse, 0)).noFade().into(imageView);
        }
    }

    /**
     * Returns early when iconUnChanged returns true; after that only a valueUse of 0 loads the
     * Uri, so other values leave the image as it was.
     */
    @Override
    public void changeIcons(Uri iconUri, int valueUse) {
        if (iconUnChanged(iconUri, valueUse)) {
            return;
        }
        ImageView imageView = (ImageView) findViewById(ViewIds.icon);
        if (imageView != null && valueUse == 0) {
            mIHm.getDashIconsPicassoDownloader().load(iconUri).noFade().into(imageView);
        }
    }


    /**
     * The class of this widget can handle action
     * @return true
     */
    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();

        TextView deviceName = (TextView) findViewById(ViewIds.device_name);
        ImageView icon = (ImageView) findViewById(ViewIds.icon);

        if (!isDemoMode()) {
            // An exception anywhere in this block is logged only as "Error" and ends setup,
            // leaving the tile without its click listener.
            try {

                final IHDevice onStatus = mDevice;

                // A custom name replaces the plain name only when it is neither null nor empty.
                deviceName.setText(onStatus.getName());

                // Custom names
                String customName = onStatus.getCustomName();
                if (customName != null && !customName.equals(""))
                    deviceName.setText(onStatus.getCustomName());

                updateUIElements();

                // The URL is read and mDevice cast to DevOpenDataWeb at tap time; a null URL opens
                // nothing, otherwise the page opens with the fixed title "Open data".
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String webPage = ((DevOpenDataWeb) mDevice).getURL();
                        if (webPage != null) {
                            Context context = getContext();

                            Intent myIntent = new Intent(context, WebPageActivity.class);
                            myIntent.putExtra("url", webPage);
                            myIntent.putExtra("name", "Open data");
                            getContext().startActivity(myIntent);
                        }
                    }
                });

            } catch (Exception ex) {
                IHUtils.logErrorMessage(TAG, "Error");
            }
        }
        else {
            // Demo mode skips device access and adds a placeholder view, inflated without a
            // parent, showing the open-data icon and "Open Data".
            View view = activity.getLayoutInflater().inflate(LayoutIds.icondemo_dash_widget, null);

            ImageView imgView = (ImageView) view.findViewById(ViewIds.imageView1);
            imgView.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.DEV_OPEN_DATA.dash, 1));

            TextView textView = (TextView) view.findViewById(ViewIds.errmsg);
            textView.setText("Open Data");
            addView(view);
        }
    }

    @Override
    public void setupWidget() {
        // Super
        super.setupWidget();
    }

    @Override
    public void updateWidget() {
        // Super
        super.updateWidget();
    }
}
