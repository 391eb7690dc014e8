/*
 * Lets the user pick one thermostat set point from a wheel that lists every value from the device
 * minimum to the maximum in step increments, highest first. onCreate builds the list, preselects
 * the entry closest to the current set point and wires up/down buttons that move the wheel one
 * entry at a time. The OK button sends the selected value to the device with setSetPointFromUI and
 * closes the dialog.
 */
package com.galnono.common.widgets;

import android.app.Service;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.PopupDialog;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.Unit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog to modify Thermostat setpoint values in Thermostat widget.
 */
public class ThermostatSetPointDialog extends PopupDialog{
    @SuppressWarnings("unused")
    private static final String TAG = "IH_ThermostatSetPointDialog";
    private DevThermostat device = null;
    private WheelPicker mPicker;
    /**
     * 0 for the first set point and 1 for the second, as passed by ThermostatDialog.
     */
    private int mSetPointIndex = 0;
    /**
     * Parallel lists: realValues[i] is the number behind the label txtValues[i]. Both are reversed
     * together so that their indexes keep matching.
     */
    private List<Double> realValues = new ArrayList<Double>();
    private List<String> txtValues = new ArrayList<String>();


    /**
     * Constructor, get objects sent by the widget
     *
     * @param context           Parent activity
     * @param theDevice         Thermostat device
     * @param theSetPointIndex  Index of the setpoint to modify
     */
    public ThermostatSetPointDialog(IHDevActivity context, DevThermostat theDevice, int theSetPointIndex) {
        super(context);
        device = theDevice;

        mSetPointIndex = theSetPointIndex;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setIcon(ResourceIds.DrawableRes.si_22796_thermo);
        this.setCancelable(true);
        if (device != null)
            this.setTitle(device.getName());

        this.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The wheel position indexes realValues directly, which relies on the two
                        // lists sharing the same order.
                        Double selectedValue = realValues.get(mPicker.getCurrentItemPosition());
                        IHUtils.logDebug(TAG, "Selected "+selectedValue);
                        device.setSetPointFromUI(mSetPointIndex, selectedValue);
                        dialog.dismiss();
                    }
                });


        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        ScrollView view = (ScrollView)inflater.inflate(ResourceIds.LayoutIds.dialog_thermostatsetpoint, null);
        this.setView(view);

        Button butup = (Button)view.findViewById(ResourceIds.ViewIds.but_plus);
        Button butdown = (Button)view.findViewById(ResourceIds.ViewIds.but_minus);
        // Values are listed in descending order, so "up" moves towards index 0
        butup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedIndex = mPicker.getCurrentItemPosition();
                if (selectedIndex > 0) mPicker.setSelectedItemPosition(selectedIndex - 1);
            }
        });
        butdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedIndex = mPicker.getCurrentItemPosition();
                if (selectedIndex < (realValues.size() - 1)) mPicker.setSelectedItemPosition(selectedIndex + 1);
            }
        });

        // Looked up after the button listeners are attached; the listeners read mPicker only when
        // clicked, and by then it is set.
        mPicker = (WheelPicker)view.findViewById(ResourceIds.ViewIds.mainpicker);

        super.onCreate(savedInstanceState);

        if (device != null) {
            // Needs a non-null set point and step, which ThermostatDialog checks before it opens
            // this dialog.
            Double theSetPoint = device.getSetPoint(mSetPointIndex);
            Double loopValue = device.getMinVal();

            int indexElem = 0;
            int selectedIndex = 0;
            // The range includes both ends; for example, min 15, max 16 and step 0.5 give 15.0,
            // 15.5 and 16.0.
            while (loopValue <= device.getMaxVal()) {
                realValues.add(loopValue);
                txtValues.add(loopValue.toString()+device.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue());
                // Later matches overwrite earlier ones, so the last value within one step is kept.
                // With step 0.5 and set point 20.3, both 20.0 and 20.5 qualify and 20.5 is chosen,
                // while a set point of 20.0 matches only 20.0.
                if (loopValue == theSetPoint || Math.abs(theSetPoint - loopValue) < device.getStep()) selectedIndex = indexElem;
                // Adding through BigDecimal of each double's decimal form avoids binary rounding
                // error building up over many steps, which keeps the comparison with the maximum
                // and the labels exact.
                loopValue = BigDecimal.valueOf(loopValue).add(BigDecimal.valueOf(device.getStep())).doubleValue();
                indexElem++;
            }
            Collections.reverse(txtValues);
            Collections.reverse(realValues);
            // Reversing maps index i to size-1-i; with 5 values, index 1 becomes 3.
            selectedIndex = realValues.size() - selectedIndex - 1;

            mPicker.setData(txtValues);
            mPicker.setSelectedItemPosition(selectedIndex);
        }
    }
}
