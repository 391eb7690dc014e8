/*
 * A security-sensor dashboard widget for a generic alert device that differs from its base only in
 * how the default icon is chosen: first a named custom icon image, then a custom icon URL, then
 * the built-in DEV_GENALERT dash icon set.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

public class WidgetGenAlertDash extends ADashWidgetSecuritySensor {

    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_genalert_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_security_dash_desc;

    public WidgetGenAlertDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void changeIconDefault() {
        // The same icon URI is set at slots 0 and 2.
        if (customDefaultIconImage() != null) {
            Uri u = IHUtils.iconUriForName(getContext(), customDefaultIconImage());
            changeIcons(u, 0);
            changeIcons(u, 2);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
            changeIcons(Uri.parse(customDefaultIconUrl()), 2);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_GENALERT.dash);
        }
    }
}
