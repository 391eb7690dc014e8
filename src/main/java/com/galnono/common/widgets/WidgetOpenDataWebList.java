/*
 * List-row web widget for open-data devices: WidgetWebList supplies the row, and this class only
 * picks the open-data list icon and decides which page openWebPage launches.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.galnono.common.activities.WebPageActivity;
import com.galnono.common.devices.DevOpenDataWeb;

public class WidgetOpenDataWebList extends WidgetWebList {

    private static final String TAG = "IH_WidgetOpenDataWebList";

    protected boolean valueToUse = false;

    /**
     * Constructor for Android
     * @param context Context of the application.
     * @param attrs Layout attributes
     */
    public WidgetOpenDataWebList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetOpenDataWebList(Context context) {
        super(context);
    }

    /**
     * Get default icon for this widget.
     * @return Icon
     */
    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_OPEN_DATA.list;
    }

    /**
     * Reads the URL from mDevice cast to DevOpenDataWeb; a null URL opens nothing, otherwise
     * WebPageActivity gets it as "url" with the fixed title "Open data".
     */
    @Override
    protected void openWebPage() {
        String webPage = ((DevOpenDataWeb) mDevice).getURL();
        if (webPage != null) {
            Context context = getContext();

            Intent myIntent = new Intent(context, WebPageActivity.class);
            myIntent.putExtra("url", webPage);
            myIntent.putExtra("name", "Open data");
            getContext().startActivity(myIntent);
        }
    }

}
