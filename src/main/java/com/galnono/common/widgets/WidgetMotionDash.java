/*
 * Dashboard tile for a motion security sensor. All behavior comes from ADashWidgetSecuritySensor;
 * this class only supplies its layout and description resource ids and a constructor that takes
 * attributes.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.galnono.common.ResourceIds;

public class WidgetMotionDash extends ADashWidgetSecuritySensor {
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_motion_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_security_dash_desc;

	public WidgetMotionDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
