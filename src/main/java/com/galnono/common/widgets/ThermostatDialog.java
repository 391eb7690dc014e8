/*
 * Shows a thermostat's mode, fan and energy choices, its current temperature and one or two set
 * points, and sends the user's changes back to the DevThermostat. onCreate inflates the layout,
 * fills each spinner from the device's available actions and hides rows for capabilities the
 * device lacks. It then shows the current values and registers the dialog as an Observer of the
 * device. Spinner picks and the plus/minus buttons call the device's FromUI setters, and tapping a
 * set point text opens ThermostatSetPointDialog. Device notifications pass through update() and
 * DlgUpdateHandler to updateValues(), and onDismiss unregisters the observer.
 */
package com.galnono.common.widgets;

import android.app.Service;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.PopupDialog;
import com.galnono.common.devices.DevThermostat;
import com.galnono.common.devices.Unit;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * Dialog to display on the thermostat widget.
 */
public class ThermostatDialog extends PopupDialog implements DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemSelectedListener, Observer {
    @SuppressWarnings("unused")
    private static final String TAG = "IH_ThermostatDialog";
    /**
     * May be null; then onCreate skips the title, the adapters, the button listeners and the
     * observer registration, and only the set point text listeners are attached.
     */
    private DevThermostat device = null;

    /**
     * update() posts to this handler, so updateValues() runs on the handler's thread rather than
     * on the thread that notified the observers.
     */
    private DlgUpdateHandler mUpdateHandler;
    private Spinner modespinner = null;
    private Spinner fanspinner = null;
    private Spinner energyspinner = null;
    private TextView tvCurTemp;
    private TextView tvSetPoint1;
    private TextView tvSetPoint2;
    private Button butSP1Plus;
    private Button butSP1Minus;
    private Button butSP2Plus;
    private Button butSP2Minus;
    /**
     * Each adapter holds the display names of the device's actions, and updateValues() and
     * onItemSelected() translate between names and positions through it; the fan and energy
     * adapters stay null when the device lacks that capability.
     */
    private ArrayAdapter<CharSequence> adapterForMode;
    private ArrayAdapter<CharSequence> adapterForFan;
    private ArrayAdapter<CharSequence> adapterForEnergy;

    /**
     * Kept with its IHDevActivity type because ThermostatSetPointDialog's constructor takes that
     * type.
     */
    private IHDevActivity parentActivity;

    /**
     * Constructor, get objects sent by the widget
     *
     * @param context      Parent activity
     * @param theDevice    Thermostat device
     */
    public ThermostatDialog(IHDevActivity context, DevThermostat theDevice) {
        super(context);
        device = theDevice;
        this.parentActivity = context;

        /* We use an update handler to make sure we're in the UI thread before updating. */
        mUpdateHandler = new DlgUpdateHandler(this);
    }



    /**
     * Moves one set point a step up or down and snaps the result to a multiple of the step. For
     * example, with step 0.5 and a set point of 20.3, plus gives ceil(20.8/0.5)=42, so 21.0, and
     * minus gives floor(19.8/0.5)=39, so 19.5; from an aligned 20.0, plus gives 20.5. Nothing is
     * sent when the device, the set point or the step is null, or when the result falls outside
     * getMinVal()..getMaxVal().
     */
    private void updateSetPoint(int setPointIndex, boolean plus) {
        if (device != null) {
            Double theSetPoint = device.getSetPoint(setPointIndex);
            Double step = device.getStep();
            if (theSetPoint != null && step != null) {
                if (plus) theSetPoint = Math.ceil((theSetPoint + step)/step)*step;
                else theSetPoint = Math.floor((theSetPoint - step)/step)*step;
                if (theSetPoint <= device.getMaxVal() && theSetPoint >= device.getMinVal())
                    device.setSetPointFromUI(setPointIndex, theSetPoint);
            }
        }
    }



    /**
     * Update display mode.
     */
    private void updateValues() {
        // Pushes the device values into the widgets; it runs once from onCreate and again on each
        // device notification. Set points drop decimals when the step is exactly 1, so 21 shows
        // instead of 21.0, while the current temperature keeps one decimal.
        String format = "%.1f";
        if (device.getStep() != null && device.getStep() == 1) format = "%.0f";

        // Spinners are selected by name: getPosition finds the first adapter entry equal to the
        // device's current action name, so the names must match what onCreate added. The resulting
        // onItemSelected call sees the same value and sends nothing.
        if (device.getMode() != null) modespinner.setSelection(adapterForMode.getPosition(device.getMode().getSmartName(activity)));
        if (device.isFanCapable() && device.getFan() != null) fanspinner.setSelection(adapterForFan.getPosition(device.getFan().getName()));
        if (device.isEnergyCapable() && device.getEnergy() != null) energyspinner.setSelection(adapterForEnergy.getPosition(device.getEnergy().getName()));
        // A missing temperature shows N/A; otherwise the value gets the suffix from the device's
        // temperature Unit.
        if (device.getCurTemp() != null) tvCurTemp.setText(String.format("%.1f",device.getCurTemp())+device.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue());
        else tvCurTemp.setText("N/A");

        // When a set point is null its text is left as it was, so the last shown value stays on
        // screen.
        if (device.getSetPoint(0) != null) tvSetPoint1.setText(String.format(format, device.getSetPoint(0))+device.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue());
        if (device.isDualSetPointsCapable() && device.getSetPoint(1) != null) tvSetPoint2.setText(String.format(format, device.getSetPoint(1))+device.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue());
    }


    /**
     * Reached through DlgUpdateHandler. The message content is ignored, and every message causes a
     * full refresh.
     */
    protected void handleMessage(Message message) {
        /* Update values of dialog (when triggered from an update of the device) */
        IHUtils.logDebug(TAG, "Device Triggered Updating values");
        updateValues();
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by identity: index 0 is the first set point and 1 the second. The
        // second pair only gets this listener when the device has dual set points.
        if (v == butSP1Plus) {
            updateSetPoint(0, true);
        } else if (v == butSP1Minus) {
            updateSetPoint(0, false);
        } else if (v == butSP2Plus) {
            updateSetPoint(1, true);
        } else if (v == butSP2Minus) {
            updateSetPoint(1, false);
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The icon, title, close button and content view are configured before super.onCreate,
        // which builds the dialog from them.
        this.setIcon(ResourceIds.DrawableRes.si_22796_thermo);
        this.setCancelable(true);
        if (device != null)
            this.setTitle(device.getName());

        this.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(ResourceIds.StringIds.menu_close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // Closing through the close button or the back key ends in onDismiss, which removes the
        // observer.
        this.setOnDismissListener(this);


        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        ScrollView view = (ScrollView)inflater.inflate(ResourceIds.LayoutIds.dialog_thermostat, null);

        int paddingPixel = (int)IHUtils.dpToPixels(10, getContext());
        int paddingPixel_side = (int)IHUtils.dpToPixels(10, getContext());
        // The view is inflated without a parent and given 10dp padding on top and at the sides,
        // with none at the bottom.
        this.setView(view, paddingPixel_side, paddingPixel, paddingPixel_side, 0);


        super.onCreate(savedInstanceState);

        // Views are looked up on the inflated view itself, so these lookups do not depend on what
        // super.onCreate installs.
        modespinner = (Spinner)view.findViewById(ResourceIds.ViewIds.spinnerMode);
        fanspinner = (Spinner)view.findViewById(ResourceIds.ViewIds.spinnerFan);
        energyspinner = (Spinner)view.findViewById(ResourceIds.ViewIds.spinnerEnergy);
        tvCurTemp = (TextView)view.findViewById(ResourceIds.ViewIds.curTemp);
        tvSetPoint1 = (TextView)view.findViewById(ResourceIds.ViewIds.tvSetPoint1);
        tvSetPoint2 = (TextView)view.findViewById(ResourceIds.ViewIds.tvSetPoint2);
        butSP1Plus = (Button)view.findViewById(ResourceIds.ViewIds.butSP1Up);
        butSP1Minus = (Button)view.findViewById(ResourceIds.ViewIds.butSP1Down);
        butSP2Plus = (Button)view.findViewById(ResourceIds.ViewIds.butSP2Up);
        butSP2Minus = (Button)view.findViewById(ResourceIds.ViewIds.butSP2Down);

        // The picker dialog starts from the current value and lists values step by step, so it only
        // opens once that set point and the step are known.
        tvSetPoint1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device != null) {
                    if (device.getSetPoint(0) != null && device.getStep() != null) {
                        ThermostatSetPointDialog dlg = new ThermostatSetPointDialog(parentActivity, device, 0);
                        dlg.show();
                    }
                }
            }
        });

        tvSetPoint2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device != null) {
                    if (device.getSetPoint(1) != null && device.getStep() != null) {
                        ThermostatSetPointDialog dlg = new ThermostatSetPointDialog(parentActivity, device, 1);
                        dlg.show();
                    }
                }
            }
        });

        if (device != null) {
            adapterForMode = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item);
            adapterForMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Mode entries use getSmartName while fan and energy entries use getName. updateValues
            // and onItemSelected use the same method for each spinner, so changing only one side
            // would break the name matching. Entries follow the iteration order of the device's
            // action map.
            for (CustomAction it : device.getAvailableModes().values()) adapterForMode.add(it.getSmartName(activity));
            modespinner.setAdapter(adapterForMode);
            modespinner.setOnItemSelectedListener(this);

            // Fan and energy are only set up when the device supports them; updateValues checks
            // the same flags before touching those spinners.
            if (device.isFanCapable()) {
                adapterForFan = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item);
                adapterForFan.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                for (CustomAction it : device.getAvailableFan().values()) adapterForFan.add(it.getName());
                fanspinner.setAdapter(adapterForFan);
                fanspinner.setOnItemSelectedListener(this);
            }

            if (device.isEnergyCapable()) {
                adapterForEnergy = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item);
                adapterForEnergy.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                for (CustomAction it : device.getAvailableEnergy().values()) adapterForEnergy.add(it.getName());
                energyspinner.setAdapter(adapterForEnergy);
                energyspinner.setOnItemSelectedListener(this);
            }

            butSP1Plus.setOnClickListener(this);
            butSP1Minus.setOnClickListener(this);

            // Without dual set points the second pair of buttons gets no listener, and its layout
            // is hidden below.
            if (device.isDualSetPointsCapable()) {
                butSP2Plus.setOnClickListener(this);
                butSP2Minus.setOnClickListener(this);
            }

            // Rows are hidden after setup, so a hidden widget can still hold an adapter; the mode
            // spinner, for instance, is filled even when isModeCapable is false.
            if (!device.isModeCapable()) ((TableRow)view.findViewById(ResourceIds.ViewIds.tableRowMode)).setVisibility(View.GONE);
            if (!device.isFanCapable()) ((TableRow)view.findViewById(ResourceIds.ViewIds.tableRowFan)).setVisibility(View.GONE);
            if (!device.isEnergyCapable()) ((TableRow)view.findViewById(ResourceIds.ViewIds.tableRowEnergy)).setVisibility(View.GONE);
            if (!device.isDualSetPointsCapable()) ((LinearLayout)view.findViewById(ResourceIds.ViewIds.setPoint2)).setVisibility(View.GONE);
            if (!device.isTempCapable()) ((TextView)view.findViewById(ResourceIds.ViewIds.curTemp)).setVisibility(View.GONE);

            /* Update values and all devs of this class */
            updateValues();
            // The dialog registers only after the first updateValues, so notifications arrive once
            // the widgets and adapters exist.
            device.addObserver(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // java.util.Observable keeps a strong reference to each observer, so without this call a
        // dismissed dialog would stay reachable and keep being refreshed.
        device.deleteObserver(this);
    }





    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long arg3) {
        // Each branch compares the device's current value with the chosen name and acts only on a
        // real change, so selections set by updateValues do not send commands back. When the
        // device has no current value, any selection is sent.
        if (parent == modespinner) {
            if (device.getMode() == null || !device.getMode().getSmartName(activity).equals(modespinner.getAdapter().getItem(pos))) {
                IHUtils.logDebug(TAG, "Changed modespinner "+pos+" "+arg3);

                // The chosen name is mapped back to an action by scanning the available actions.
                // The first action with that name wins, so an action whose name duplicates an
                // earlier one can never be chosen.
                for (CustomAction it : device.getAvailableModes().values()) {
                    if (it.getSmartName(activity).equals(modespinner.getAdapter().getItem(pos))) {
                        device.setModeFromUI(it);
                        break;
                    }
                }
            }
        } else if (parent == fanspinner) {
            if (device.getFan() == null || !device.getFan().getName().equals(fanspinner.getAdapter().getItem(pos))) {
                IHUtils.logDebug(TAG, "Changed fanspinner "+pos+" "+arg3);

                for (CustomAction it : device.getAvailableFan().values()) {
                    if (it.getName().equals(fanspinner.getAdapter().getItem(pos))) {
                        device.setFanFromUI(it);
                        break;
                    }
                }
            }

        } else if (parent == energyspinner) {
            if (device.getEnergy() == null || !device.getEnergy().getName().equals(energyspinner.getAdapter().getItem(pos))) {
                IHUtils.logDebug(TAG, "Changed energyspinner "+pos+" "+arg3);

                for (CustomAction it : device.getAvailableEnergy().values()) {
                    if (it.getName().equals(energyspinner.getAdapter().getItem(pos))) {
                        device.setEnergyFromUI(it);
                        break;
                    }
                }
            }
        }
    }





    /**
     * An empty selection leaves the device unchanged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }


    @Override
    public void update(Observable o, Object arg) {
        Message msg = new Message();
        mUpdateHandler.sendMessage(msg);
    }



    /**
     * The class is static and holds only a weak reference, so queued messages do not keep a
     * dismissed dialog alive; once the dialog has been collected, its messages are dropped.
     */
    private static class DlgUpdateHandler extends Handler {

        private final WeakReference<ThermostatDialog> mDlg;

        DlgUpdateHandler(ThermostatDialog dlg) {
            mDlg = new WeakReference<ThermostatDialog>(dlg);
        }

        @Override
        public void handleMessage(Message msg) {
            ThermostatDialog dlg = mDlg.get();
            if (dlg != null) {
                dlg.handleMessage(msg);
            }
        }
    }
}
