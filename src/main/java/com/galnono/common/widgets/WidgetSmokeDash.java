/*
 * Dashboard widget for a smoke sensor that takes its behaviour from the security-sensor base class
 * and only changes how default icons are chosen.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.galnono.common.IHUtils;
import com.galnono.common.R;

/**
 * Smoke sensor widget implementation.
 */
public class WidgetSmokeDash extends ADashWidgetSecuritySensor {
    public static int WIDGET_LAYOUTRESOURCE = R.LayoutIds.widget_smoke_dash;
    public static int WIDGET_DESCRIPTION = R.StringIds.widget_security_dash_desc;

    /**
     * Constructor.
     */
    public WidgetSmokeDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // ============================================================================================
    // Widget setup and configuration
    // ============================================================================================

    @Override
    public void changeIconDefault() {
        // A custom icon name wins over a custom URL, which wins over the theme's DEV_SMOKE dash
        // index. Custom icons fill only slots 0 and 2.
        if (customDefaultIconImage() != null) {
            Uri iconUri = IHUtils.iconUriForName(getContext(), customDefaultIconImage());
            changeIcons(iconUri, 0);
            changeIcons(iconUri, 2);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
            changeIcons(Uri.parse(customDefaultIconUrl()), 2);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_SMOKE.dash);
        }
    }
}
