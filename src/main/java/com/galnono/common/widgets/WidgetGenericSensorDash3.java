package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.galnono.common.ResourceIds;

/**
 * Generic sensor dash v3, without a default icon.
 */
public class WidgetGenericSensorDash3 extends WidgetGenericSensorDash
{
    // Layout
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_gensensor_dash_3;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_sensor_dash_desc;

    protected boolean valueToUse = false;

    public WidgetGenericSensorDash3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Left empty so the inherited icon choice never sets an icon on this layout.
     */
    @Override
    public void changeIconDefault() {
        // Do nothing, no default icon on this widget
    }
}
