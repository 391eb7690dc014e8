/*
 * List-row widget for bike stations that only swaps the generic station list's default icon for
 * the bike station list icon.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class WidgetBikeStationList extends WidgetStationList {
    public WidgetBikeStationList(Context context) {
        super(context);
    }

    public WidgetBikeStationList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getDefaultIconIdx() {
    	return mIHm.mCurIcons.DEV_BIKE_STATION.list;
	}
}
