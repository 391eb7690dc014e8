/*
 * Base for dashboard widgets not bound to a device: setupWidget runs as soon as the params are
 * initialized and blanks the device_name text when the layout has one.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnono.common.R;

import java.util.HashMap;

public abstract class IHDashGenericWidget extends IHDashWidget {
    public IHDashGenericWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initializeParams(HashMap<String, String> params, String type, String id) {
        super.initializeParams(params, type, id);
        setupWidget();
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        // Assumes the device_name view, when present, is a TextView.
        TextView tvName = (TextView) this.findViewById(R.ViewIds.device_name);
        if (tvName != null) {
            tvName.setText("");
        }
    }

}
