/*
 * Dashboard widget for a CO2 alert security sensor. It takes its default icon from a custom image
 * name, then a custom URL, and otherwise the CO2 dashboard icon.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

/**
 * Widget implementation.
 * 
 *
 */
public class WidgetCO2AlertDash extends ADashWidgetSecuritySensor {
	public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_co2alert_dash;
	public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_security_dash_desc;

    public WidgetCO2AlertDash(Context context, AttributeSet attrs) {
		super(context, attrs);
    }
    
    @Override
    public void changeIconDefault() {
    	if (customDefaultIconImage()!= null) {
    		// The custom icon is resolved once and applied to both icon indexes 0 and 2.
    		Uri tmp = IHUtils.iconUriForName(getContext(), customDefaultIconImage());
    		this.changeIcons(tmp,0);
    		this.changeIcons(tmp,2);
    	} else if (customDefaultIconUrl() != null) {
    		// The URL is parsed once for each of the two icon indexes, which get the same URI.
    		this.changeIcons(Uri.parse(customDefaultIconUrl()),0);	
    		this.changeIcons(Uri.parse(customDefaultIconUrl()),2);		
		} else {
	        this.changeIcons(mIHm.mCurIcons.DEV_CO2.dash);
		}
    }
}
