/*
 * Dashboard tile for an open-data image device that, once attached to a window, shows the device's
 * name and opens ImagePageActivity when tapped. onAttachedToWindow does all the wiring: it fills
 * the name label, calls updateUIElements and installs the click listener, or in demo mode adds an
 * inflated placeholder view instead. The icon methods all draw into the view found by
 * ViewIds.icon, and the two changeIcons overloads load through the dashboard Picasso downloader
 * held by mIHm.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.ImagePageActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevOpenDataImage;
import com.galnono.common.devices.IHDevice;

import java.util.HashMap;

public class WidgetOpenDataImageLinkDash extends IHDashDeviceWidget implements ICustomizableIcon {

    private static final String TAG = "IH_WidgetOpenDataImageLinkDash";

    /**
     * Resources ids
     */
    public static int WIDGET_LAYOUTRESOURCE = LayoutIds.widget_opendata_image_link_dash;
    public static int WIDGET_DESCRIPTION = StringIds.widget_opendata_image_link_dash_desc;

    public WidgetOpenDataImageLinkDash(Context context) {
        this(context, null);
    }

    public WidgetOpenDataImageLinkDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void changeIconDefault() {
        ImageView imageView = (ImageView) findViewById(ViewIds.icon);
        imageView.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.DEV_OPEN_DATA.dash, 0));
    }

    /**
     * Skips the reload when iconUnChanged(valueUse) returns true; otherwise maps the index through
     * IHMain.dashIcon and loads it without a fade, doing nothing if the layout has no icon view.
     */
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
     * Only a valueUse of 0 loads the given Uri; any other value passes the iconUnChanged check but
     * leaves the current image in place.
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
     *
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
            // An exception in this block, such as from a null mDevice or a missing name view, is
            // caught and logged only as "Error", and the click listener is then never installed.
            try {

                final IHDevice onStatus = mDevice;

                // The plain name is set first and is replaced below only by a custom name that is
                // neither null nor empty.
                deviceName.setText(onStatus.getName());

                // Custom names
                String customName = onStatus.getCustomName();
                if (customName != null && !customName.equals(""))
                    deviceName.setText(onStatus.getCustomName());

                updateUIElements();

                // The listener reads mDevice at tap time and casts it to DevOpenDataImage. A null
                // path starts nothing; a null headers map leaves out the "encoded" extra, while a
                // map with no Authorization entry puts a null extra.
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final DevOpenDataImage onStatus = (DevOpenDataImage) mDevice;
                        String path = onStatus.getPath();
                        HashMap<String, String> cookies = onStatus.getHeaders();

                        if (path != null) {
                            Context context = getContext();

                            Intent myIntent = new Intent(context, ImagePageActivity.class);
                            myIntent.putExtra("path", path);
                            if (cookies != null) {
                                myIntent.putExtra("encoded", cookies.get("Authorization"));
                            }
                            myIntent.putExtra("name", "Image");
                            getContext().startActivity(myIntent);
                        }
                    }
                });

            } catch (Exception ex) {
                IHUtils.logErrorMessage(TAG, "Error");
            }
        } else {
            // Demo mode skips device access and adds a placeholder inflated with no parent,
            // showing the open-data icon and the fixed label "Open Data".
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
