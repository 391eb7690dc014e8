/*
 * A flood security-sensor dashboard tile. The only override picks the default icon: a custom icon
 * name, then a custom URL, then the flood dash icon index.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;

public class WidgetFloodDash extends ADashWidgetSecuritySensor {
    public static int WIDGET_LAYOUTRESOURCE = LayoutIds.widget_flood_dash;
    public static int WIDGET_DESCRIPTION = StringIds.widget_security_dash_desc;

    public WidgetFloodDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void changeIconDefault() {
        if (this.customDefaultIconImage() != null) {
            Uri u = IHUtils.iconUriForName(getContext(), this.customDefaultIconImage());
            // The custom icon is applied to slots 0 and 2 so both use the same image.
            changeIcons(u, 0);
            changeIcons(u, 2);
        } else if (this.customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(this.customDefaultIconUrl()), 0);
            changeIcons(Uri.parse(this.customDefaultIconUrl()), 2);
        } else {
            // With no custom icon set, the flood dash index from the current icon set is used.
            changeIcons(mIHm.mCurIcons.DEV_FLOOD.dash);
        }
    }

}
