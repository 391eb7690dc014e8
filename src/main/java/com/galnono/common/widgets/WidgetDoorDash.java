/*
 * Sets up a door-sensor dashboard tile: all behaviour is inherited from ADashWidgetSecuritySensor,
 * and only the layout and the shared security-sensor description are set here.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.galnono.common.ResourceIds;

public class WidgetDoorDash extends ADashWidgetSecuritySensor {
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_door_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_security_dash_desc;

    public WidgetDoorDash(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
