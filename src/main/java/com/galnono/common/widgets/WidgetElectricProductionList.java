/*
 * Shows an electric production device as a row in a list. The icon sits on a single ImageView and
 * the reading sits in a TextSwitcher. The switcher is found and given this class as its view
 * factory in onFinishInflate, so setupWidget and updateWidget work only after inflation. Both
 * write the integer reading with its percentage unit, or "N/A", and then refresh the
 * unknown-status display.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Picasso;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevElectricProduction;
import com.galnono.common.devices.Unit;

public class WidgetElectricProductionList extends AWidgetSensor implements ViewSwitcher.ViewFactory {
    /**
     * Set in onFinishInflate and used without a null check afterwards.
     */
    TextSwitcher ts = null;

    public WidgetElectricProductionList(Context context) {
        super(context);
    }

    public WidgetElectricProductionList(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void changeIcons(int i) {
        ((ImageView) findViewById(ResourceIds.ViewIds.device_icon)).setImageResource(IHMain.listIcon(i, 0));
    }

    /**
     * Only state 0 is applied, because this row has one icon view. Bitmaps for other states are
     * dropped.
     */
    public void changeIcons(Bitmap bitmap, int i) {
        if (i == 0) {
            ((ImageView) findViewById(ResourceIds.ViewIds.device_icon)).setImageBitmap(bitmap);
        }
    }

    public void changeIcons(String str) {
        Picasso.with(getContext()).load(str).resize(0, computeHeight()).into((ImageView) findViewById(ResourceIds.ViewIds.device_icon));
    }

    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_ELEC.list;
    }

    /**
     * TextSwitcher calls this for each child view it needs, so every child gets the same medium,
     * vertically centred text style.
     */
    public View makeView() {
        TextView textView = new TextView(getContext());
        textView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        return textView;
    }

    public void onFinishInflate() {
        super.onFinishInflate();
        this.ts = (TextSwitcher) findViewById(ResourceIds.ViewIds.elec_value);
        // The factory has to be set before any setText on the switcher, because setText works on
        // views the factory creates.
        this.ts.setFactory(this);
    }

    public void setupWidget() {
        // The device is cast without a check, so this needs a bound DevElectricProduction. A null
        // device fails at getName.
        DevElectricProduction devElectricProduction = (DevElectricProduction) this.mDevice;
        ((TextView) findViewById(ResourceIds.ViewIds.device_name)).setText(this.mDevice.getName());
        Double value = devElectricProduction.getValue();
        // updateWidget sets the text through the switcher, which moves to the next child. The
        // lines below write the same text straight into the child now shown.
        updateWidget();
        if (value == null) {
            ((TextView) this.ts.getCurrentView()).setText("N/A");
        } else {
            ((TextView) this.ts.getCurrentView()).setText(String.valueOf(value.intValue()) + " " + devElectricProduction.getUnit(Unit.DATA_TYPE_PERCENTAGE).getValue());
        }
        handleUnknownStatus();
    }

    public void updateWidget() {
        DevElectricProduction iHDevice = (DevElectricProduction) this.mDevice;
        Double value = iHDevice.getValue();
        // A null reading shows "N/A" and does not keep the last value.
        if (value == null) {
            this.ts.setText("N/A");
        } else {
            this.ts.setText(String.valueOf(value.intValue()) + " " + iHDevice.getUnit(Unit.DATA_TYPE_PERCENTAGE).getValue());
        }
        updateUIElements();
        handleUnknownStatus();
    }
}
