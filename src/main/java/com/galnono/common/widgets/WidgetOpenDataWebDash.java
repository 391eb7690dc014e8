/*
 * Dashboard web tile for open-data devices that takes its behaviour from WidgetWebDash and adds
 * only a demo-mode placeholder once attached to a window. The static resource ids name the layout
 * and description string for this tile.
 */
package com.galnono.common.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.common.IHMain;

public class WidgetOpenDataWebDash extends WidgetWebDash {

    private static final String TAG = "IH_WidgetOpenDataWebDash";

    /**
     * Resources
     */
    public static int WIDGET_LAYOUTRESOURCE = LayoutIds.widget_opendata_web_dash;
    public static int WIDGET_DESCRIPTION = StringIds.widget_opendata_web_dash_desc;

    /**
     * Constructor for Android
     * @param context Context of the application.
     */
    public WidgetOpenDataWebDash(Context context) {
        this(context, null);
    }

    /**
     * Constructor for Android
     * @param context Context of the application.
     * @param attrs Layout attributes
     */
    public WidgetOpenDataWebDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();

        // The placeholder is skipped in the layout editor, where isInEditMode is true; otherwise
        // in demo mode a view with the open-data icon and the label "Open Data" is added as a
        // child after the parent's attach work.
        if (isDemoMode() && !isInEditMode()) {
            View view = activity.getLayoutInflater().inflate(LayoutIds.icondemo_dash_widget, null);

            ImageView imgView = (ImageView) view.findViewById(ViewIds.imageView1);
            imgView.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.DEV_OPEN_DATA.dash, 1));

            TextView textView = (TextView) view.findViewById(ViewIds.errmsg);
            textView.setText("Open Data");
            // Add the view
            addView(view);
        }
    }

}
