/*
 * List row for a thermostat showing its name, current mode and a temperature, with a mode button
 * for mode-capable devices; a tap on the row opens the thermostat dialog. setupWidget calls
 * updateWidget to fill the mode and temperature texts before deciding whether the mode button is
 * shown and wiring its click. updateWidget falls back from the current temperature to the set
 * point when the device reports no temperature. The changeIcons methods write directly to the
 * device icon view, which updateWidget never touches.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.Unit;

/**
 * Concrete Thermostat list Widget implementation.
 */

public class WidgetThermostatList extends AWidgetSensor {

    public WidgetThermostatList(Context ctx) {
        super(ctx);
    }

    public WidgetThermostatList(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_THERMOSTAT.list;
    }

    @Override
    public void setupWidget(){
        final DevThermostat dt = (DevThermostat) mDevice;

        ((TextView) this.findViewById(ViewIds.device_name)).setText(dt.getName());

        Button modeButton = (Button) this.findViewById(ViewIds.mode_button);

        // Fills the texts first; the mode button's visibility and handler are decided afterwards.
        updateWidget();

        // Thermostat-specific settings
        if (dt.isModeCapable()) {
            modeButton.setVisibility(View.VISIBLE);
            modeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity that hosts the dialog is looked up from the application at
                    // click time, not at setup.
                    IHUtils.showThermostatModeDialog(((GalnoNoApplication) getContext().getApplicationContext()).getIhMain().getCurrentIHDevActivity(), dt);
                }
            });
        } else {
            modeButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateWidget() {
        DevThermostat dev = (DevThermostat) mDevice;
        CustomAction curMode = dev.getMode();
        Button modeButton = (Button) this.findViewById(ViewIds.mode_button);
        // The button text is set whether or not the button is visible; a null mode shows N/A.
        if (curMode != null)
            modeButton.setText(curMode.getSmartName(this.ctx));
        else
            modeButton.setText("N/A");
        TextView val = (TextView) this.findViewById(ViewIds.setpoint_val);
        // For example, with no current temperature and a set point of 21.0, the text shows 21.0
        // plus the unit; with neither value the text is emptied.
        Double temp = dev.getCurTemp();
        if (temp != null)
            val.setText(String.format("%.1f", temp) + dev.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue());
        else {
            // Uses the set point accessor without an index, unlike the dash widgets.
            temp = dev.getSetPoint();
            if (temp != null)
                val.setText(String.format("%.1f", temp) + dev.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue());
            else
                val.setText("");
        }
        updateUIElements();
        handleUnknownStatus();
    }

    @Override
    public void onItemClick(IHDevActivity activity) {
        // A tap on the row opens the thermostat dialog in the given activity.
        new ThermostatDialog(activity, (DevThermostat) mDevice).show();
    }

    @Override
    public void changeIcons(int idx) {
        ImageView iconView = (ImageView) this.findViewById(ViewIds.device_icon);
        iconView.setImageResource(IHMain.listIcon(idx, 0));
    }

    @Override
    public void changeIcons(Bitmap i, int idx) {
        // Only index 0 is applied; other indexes are ignored.
        if (idx == 0) {
            ImageView iconView = (ImageView) this.findViewById(ViewIds.device_icon);
            iconView.setImageBitmap(i);
        }
    }

    @Override
    public void changeIcons(String url) {
        ImageView iconView = (ImageView) this.findViewById(ViewIds.device_icon);
        // A target width of 0 lets Picasso keep the aspect ratio at the computed height.
        Picasso.with(getContext()).load(url).resize(0, computeHeight()).into(iconView);
    }
}
