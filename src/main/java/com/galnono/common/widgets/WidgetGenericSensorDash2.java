/*
 * Uses the same behavior as WidgetGenericSensorDash and only points the widget type at an
 * alternate tile layout.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.galnono.common.ResourceIds;

/**
 * Alternate design for the generic sensor.
 */
public class WidgetGenericSensorDash2 extends WidgetGenericSensorDash
{
    // Layout
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_gensensor_dash_2;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_sensor_dash_desc;

    /**
     * Declaring valueToUse again hides the parent's field of the same name rather than overriding
     * it.
     */
    protected boolean valueToUse = false;

    public WidgetGenericSensorDash2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
