/*
 * TabHost that reports a tap on the already selected tab to an optional OnTabReclickListener,
 * passing that tab's tag, instead of selecting the tab again.
 */
package com.galnono.common.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

public class ReclickableTabHost extends TabHost {
	
	public interface OnTabReclickListener {
		public void onTabReclick(String tabId);
	}

	private OnTabReclickListener		listener;
	
	public ReclickableTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public OnTabReclickListener getOnReClickListener() {
        return this.listener;
    }

    public void setOnReClickListener(OnTabReclickListener listener) {
        this.listener = listener;
    }

    @Override
    public void setCurrentTab(int index) {
        // Selecting the current index never reaches TabHost, so no tab change happens; with no
        // listener set, the call does nothing.
        if (index == getCurrentTab()) {
            if (this.listener != null) {
                this.listener.onTabReclick(getCurrentTabTag());
            }
        } else {
            super.setCurrentTab(index);
        }
    }

}
