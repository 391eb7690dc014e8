/*
 * Shows a web device as a list row with its name, its icon and a button that opens the device URL
 * in a full-screen web page activity. The icon can be set from a file link loaded with Picasso,
 * from a resolved resource id, or from a bitmap.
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
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.galnono.common.R;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.WebPageActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevWeb;
import com.galnono.common.menu.DialogItem;

import java.util.List;

public class WidgetWebList extends IHWidget {
    private static final String TAG = "IH_WidgetWebList";

    protected boolean valueToUse = false;

	public WidgetWebList(Context context) { super(context); }
	public WidgetWebList(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected int getDefaultIconIdx() {
        // Takes the list-size entry for web devices from the current icon set.
        return mIHm.mCurIcons.DEV_WEB.list;
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        // Showing the parent settings
        List<DialogItem> items = super.getConfigurationMenuItems();
        return items;
    }

    @Override
    public void changeIcons(String absoluteFileLink) {
        ImageView icon1 = (ImageView) findViewById(R.ViewIds.device_icon);
        // A width of 0 lets Picasso keep the aspect ratio while scaling the image to the row
        // height.
        Picasso.with(getContext()).load(absoluteFileLink).resize(0, computeHeight()).into(icon1);
    }

    @Override
    public void changeIcons(int alreadyResolvedIcon) {
        int computedIcon = IHMain.listIcon(alreadyResolvedIcon, 0);
        ImageView icon1 = (ImageView) findViewById(R.ViewIds.device_icon);
        icon1.setImageResource(computedIcon);
    }

    @Override
    public void changeIcons(Bitmap bitmap, int bitmapIndex) {
        // The row has a single icon, so only index 0 is applied and other indexes are ignored.
        if (bitmapIndex == 0) {
            ImageView icon = (ImageView) findViewById(R.ViewIds.device_icon);
            icon.setImageBitmap(bitmap);
        }
    }

    protected void openWebPage() {
        // A null URL does nothing; any other value, including an empty one, opens the activity
        // with "url" and "name" extras.
        String url = ((DevWeb) mDevice).getURL();

        if (url != null) {
            Context ctx = getContext();
            Intent intent = new Intent(ctx, WebPageActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("name", "Web");
            getContext().startActivity(intent);
        }
    }

    @Override
    public void setupWidget() {
        // Fills the name and refreshes the state first, then wires the button, and calls the base
        // setup last.
        TextView name = (TextView) findViewById(R.ViewIds.device_name);
        name.setText(mDevice.getName());
        updateWidget();

        Button webpageButton = (Button) findViewById(R.ViewIds.webpage_button);
        if (webpageButton != null) {
            webpageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Any failure while opening the page is logged and shown as a toast, so a tap
                    // cannot crash the row.
                    try {
                        openWebPage();
                    } catch (Exception ex) {
                        IHUtils.logWarnWithError(TAG, "Could not open web page", ex);
                        Toast.makeText(getContext(), "Error to open the web page", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        super.setupWidget();
    }

    @Override
    public void updateWidget() {
        // The row has no value to show, so an update only refreshes the shared UI elements and the
        // unknown-status state.
        updateUIElements();
        handleUnknownStatus();
    }

}
