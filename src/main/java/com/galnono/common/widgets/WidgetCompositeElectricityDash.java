/*
 * Dashboard gauge that adds up the current power of several electricity meter devices. It shows
 * the total as text and as a needle rotated over a 180 degree scale between two bounds. The device
 * list and bounds live in the widget parameters. onAttachedToWindow reads the serialized device
 * ids, name, label visibility and min/max, registers this widget as observer of each device, then
 * draws; onDetachedFromWindow removes those observers. configure and the min/max menu item change
 * the same state from dialogs and write it back to the dashboard definitions. updateWidget
 * computes the sum and hands it to setValue, which animates the needle.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.DeviceChooserDialog;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.devices.interfaces.IElecMeterDevice;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;
import com.galnono.common.IHUtils;
import com.galnono.common.R;

import java.util.ArrayList;
import java.util.List;

public class WidgetCompositeElectricityDash extends IHDashCompositeWidget implements IWidgetConfigurable {

    public static int WIDGET_LAYOUTRESOURCE = R.layout.widget_compo_electricity_dash;
    public static int WIDGET_DESCRIPTION = R.string.widget_compo_electricity_dash_desc;

    private static final String TAG = "IH_WidgetCompositeElectricityDash";

    /**
     * Keys under which the bounds are stored as raw text. The min/max dialog writes them and
     * onAttachedToWindow parses them.
     */
    protected static final String PARAM_MAXVALUE = "max";
    protected static final String PARAM_MINVALUE = "min";

    protected boolean valueToUse = false;

    private ImageView ivHand;
    /**
     * True while a needle rotation runs. setValue drops new values during that time rather than
     * queueing them.
     */
    private boolean handAnimating = false;
    /**
     * Angle the needle was last sent to, used as the start of the next rotation. Angle 0 is
     * mid-scale, for example 2500 with the default bounds.
     */
    private float currentAngle = 0;

    /**
     * The default scale runs from 0 to 5000. The bounds may be set in either order.
     */
    private Double boundMin = 0., boundMax = 5000.;
    private Unit unit = new Unit(Unit.DATA_TYPE_ELECTRICITY);

    public WidgetCompositeElectricityDash(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Default caption, replaced on attach when a name parameter is present.
        mName = "Global Electricity";
    }

    @Override
    public void configure() {
        // Ids of the current devices are passed to the chooser as the preselection, along with
        // IElecMeterDevice as the device type.
        ArrayList<String> ids = new ArrayList<>();
        for (IHDevice curDevice : mDevices) {
            ids.add(curDevice.getUniqueId());
        }

        DeviceChooserDialog chooser = new DeviceChooserDialog(activity, IElecMeterDevice.class, ids);
        chooser.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DeviceChooserDialog diag = (DeviceChooserDialog) dialog;
                // A dismissal without confirmation, or with no selection list, leaves the devices
                // and parameters untouched.
                if (diag.isConfirmed()) {

                    if (diag.getSelectedIds() == null)
                        return;

                    IHMain main = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain();
                    // Old devices lose their focus count and this observer before the list is
                    // rebuilt, so a deselected device stops notifying the widget.
                    for (IHDevice curDevice : mDevices) {
                        curDevice.getConnector().decreaseFocusCount();
                        curDevice.deleteObserver(WidgetCompositeElectricityDash.this);
                    }
                    mDevices.clear();

                    IHDevice curDevice;
                    for (String curId : diag.getSelectedIds()) {
                        curDevice = main.findDeviceFromUniqueID(curId);
                        // A selected device is kept only if it is an electricity meter that
                        // already reports a current power.
                        if (curDevice != null && curDevice instanceof IElecMeterDevice
                                && ((IElecMeterDevice) curDevice).getCurPower() != null) {
                            mDevices.add(curDevice);
                            curDevice.addObserver(WidgetCompositeElectricityDash.this);
                        }
                    }

                    ObjectMapper mapper = IHUtils.createMapper();
                    try {
                        // The full selection is saved, including ids filtered out above. On the
                        // next attach, onAttachedToWindow adds every id it can resolve without
                        // that filter.
                        setDashWidgetParam("devs", mapper.writeValueAsString(diag.getSelectedIds()));
                    } catch (Exception e) {
                        IHUtils.logWarnWithError(TAG, "Could not write composite list", e);
                    }

                    saveAndReloadDashDefs();

                }
            }
        });
        chooser.show();
    }

    public Double getBoundMax() {
        return boundMax;
    }

    public Double getBoundMin() {
        return boundMin;
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> items = super.getConfigurationMenuItems();
        items.add(new IconItem() {
            @Override
            public int getIconResource() {
                return R.drawable.ic_perm_data_setting_black_48dp;
            }

            @Override
            public String getName(Context context) {
                return context.getString(R.string.menu_minmax);
            }

            @SuppressWarnings("ConstantConditions")
            @Override
            public boolean onClick(IHDevActivity activity, View anchor) {
                // The cast assumes the menu is opened from a DashboardActivity, whose definitions
                // and persistence the handler uses.
                final DashboardActivity curAct = (DashboardActivity) activity;

                // The dialog starts from the current bounds.
                final MinMaxDialog minMaxDiag = new MinMaxDialog(activity, boundMin, boundMax);
                minMaxDiag.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog d = (AlertDialog) dialog;
                        TextView tvMin = (TextView) d.findViewById(R.id.value_min);
                        TextView tvMax = (TextView) d.findViewById(R.id.value_max);
                        try {
                            // If either field fails to parse, neither bound is changed and nothing
                            // is persisted. The dialog is dismissed either way.
                            Double newMin = Double.parseDouble(tvMin.getText().toString());
                            Double newMax = Double.parseDouble(tvMax.getText().toString());
                            setBoundMin(newMin);
                            setBoundMax(newMax);

                            // The gauge is redrawn with the new bounds before anything is saved.
                            updateWidget();

                            // The definition is looked up by this widget's id. If none matches,
                            // the bounds last only until the next reload, though persistDashboards
                            // still runs.
                            DashWidgetDef widgetDef = curAct.findWidgetDefById(id);
                            if (widgetDef != null) {
                                // The typed text, not the parsed number, is saved, so
                                // onAttachedToWindow parses the same strings again.
                                widgetDef.params.put(PARAM_MINVALUE, tvMin.getText().toString());
                                widgetDef.params.put(PARAM_MAXVALUE, tvMax.getText().toString());
                            }

                            curAct.persistDashboards();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        dialog.dismiss();
                    }
                });
                minMaxDiag.show();

                return true;
            }
        });
        return items;
    }


    @Override
    @SuppressWarnings("unchecked")
    protected  void onAttachedToWindow() {

        super.onAttachedToWindow();

        // Setup
        setupWidget();

        // Set devices from serialized list of devices
        if (mParams != null) {
            // Store composite elements from mParams
            if (mParams.get("devs") != null) {
                // A parse failure leaves ids null, so the current device list is kept.
                List<String> ids = null;
                ObjectMapper mapper = IHUtils.createMapper();
                try {
                    ids = mapper.readValue(mParams.get("devs"), new TypeReference<List<String>>() {});
                } catch (Exception e) {
                    IHUtils.logWarnWithError(TAG, "Could not read list of composite sw", e);
                }
                if (ids != null) {
                    // The list is replaced, not merged. Every id that resolves is added and
                    // observed without the type or power check used in configure.
                    mDevices.clear();
                    IHDevice curDevice;
                    for (String curId : ids) {
                        curDevice = ((GalnoNoApplication) this.getContext().getApplicationContext()).getIhMain().findDeviceFromUniqueID(curId);
                        if (curDevice != null) {
                            IHUtils.logDebug(TAG, "Adding device to composite : " + curDevice.getName());
                            mDevices.add(curDevice);
                            curDevice.addObserver(this);
                        }
                    }
                }
            }

            // Store the name if available
            if (mParams.get("name") != null) {
                this.mName = mParams.get("name");
            }
        }

        // Set focus
        if (hasFocus) {
            onWidFocusGet();
        }

        // If no device was found
        if (!isDemoMode && mDevices.size() == 0) {
            // The widget is marked unavailable but setup continues, so the label, the bounds and
            // updateWidget's 1250 W placeholder below still apply.
            IHUtils.logWarn(TAG, "No associated device");
            unavailableWidget(R.string.msg_dash_compelectricity_devices);
        }

        // Set device name label
        final TextView tvDevName = (TextView)this.findViewById(R.id.device_name);
        if (tvDevName != null) {
            // Demo mode always shows the default caption, even when a name parameter is set.
            if (isDemoMode || this.mName == null) {
                tvDevName.setText("Global Electricity");
            } else {
                tvDevName.setText(this.mName);
            }
        }

        // Hide name label
        if (mParams != null && mParams.get("showname") != null && mParams.get("showname").equals("false")) {
            // Only the exact string false in showname hides the name. Any other value leaves it
            // shown.
            View v = this.findViewById(R.id.device_name);
            if (v != null)
                v.setVisibility(View.GONE);
        }

        // If min and max are set up
        if (mParams != null && !isDemoMode) {
            // Each bound is parsed on its own, so a bad min still lets a valid max apply. Demo
            // mode keeps the defaults.
            if (mParams.get(PARAM_MINVALUE) != null) {
                try { setBoundMin(Double.parseDouble(mParams.get(PARAM_MINVALUE))); } catch (Exception e) { e.printStackTrace(); }
            }
            if (mParams.get(PARAM_MAXVALUE) != null) {
                try { setBoundMax(Double.parseDouble(mParams.get(PARAM_MAXVALUE))); } catch (Exception e) { e.printStackTrace(); }
            }
        }

        updateWidget();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Remove observer
        if (mDevices != null && mDevices.size() > 0) {
            // Observers are removed, but the devices stay in mDevices.
            for (IHDevice device : mDevices) {
                device.deleteObserver(this);
                IHUtils.logDebug(TAG, "Removing observer");
            }
        }
    }

    public void setBoundMax(Double boundMax) {
        this.boundMax = boundMax;
    }

    public void setBoundMin(Double boundMin) {
        this.boundMin = boundMin;
    }

    protected void setValue(Double value) {

        // The needle view is looked up on every call. If it is missing, no rotation runs and
        // currentAngle stays put.
        ivHand = (ImageView) findViewById(R.id.img_hand);

        // A null value draws as 0. The value is then clamped between the smaller and larger of the
        // two bounds.
        if (value == null) value = 0.;
        double lo = Math.min(boundMin, boundMax);
        double hi = Math.max(boundMin, boundMax);
        if (value < lo) value = lo;
        if (value > hi) value = hi;

        // 180° range : angle offset = -90, pivot = 0.5, 0.833

        // Get new angle
        double span = boundMax - boundMin;
        // Maps boundMin to -90 and boundMax to +90 degrees. With the default bounds, 1250 gives
        // 1250*180/5000 - 90 = -45. If min exceeds max the direction reverses: min 5000, max 0 and
        // value 1000 give -4000*180/-5000 - 90 = 54. A span of 0 is handled separately and pins
        // the needle at -90.
        float newAngle = span == 0.0 ? -90.0f : (float) ((value - boundMin) * 180.0 / span) - 90.0f;

        // A value that arrives during a running rotation is dropped. The needle reflects it only
        // if another update comes after the animation ends.
        if (!handAnimating) {

            // Perform rotation
            RotateAnimation rotateAnimation = new RotateAnimation(
                    currentAngle,
                    newAngle,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.833f
            );

            rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            rotateAnimation.setDuration(900);
            // Fill after keeps the needle at the end angle instead of snapping back, since the
            // rotation only transforms how the view is drawn.
            rotateAnimation.setFillEnabled(true);
            rotateAnimation.setFillAfter(true);

            rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    handAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    handAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            if (ivHand != null) {
                ivHand.startAnimation(rotateAnimation);
                // Recorded only when an animation was started, so the next rotation begins where
                // this one ends.
                currentAngle = newAngle;
            }
        }
    }

    @Override
    public void updateWidget() {
        // When isInEditMode() is true, nothing is drawn.
        if (isInEditMode()) return;

        TextView tvValue = (TextView) findViewById(R.id.elec_value);

        // With devices present, only IElecMeterDevice entries that report a power count toward the
        // sum.
        if (this.mDevices != null && this.mDevices.size() > 0) {

            Double value = null, curDeviceValue;
            for (IHDevice curDevice : this.mDevices) {
                if (curDevice instanceof IElecMeterDevice) {
                    curDeviceValue = ((IElecMeterDevice) curDevice).getCurPower();
                    if (curDeviceValue != null) {
                        // value stays null until some device reports, which separates having no
                        // data from a real total of 0.
                        if (value == null) value = 0.;
                        value += curDeviceValue;
                    }
                }
            }

            if (value != null) {
                setValue(value);
                // intValue truncates, so 700.6 plus 300 shows 1000 followed by the unit text.
                // tvValue is not null-checked on this path.
                tvValue.setText(String.valueOf(value.intValue()) + " " + unit.getValue());
            } else {
                // With no readings, the needle is left where it was.
                tvValue.setText("??");
            }
        } else {
            // With no devices, as in demo mode, a fixed 1250 W is shown, which puts the needle at
            // -45 degrees with the default bounds.
            Double value = 1250.;
            setValue(value);

            if (tvValue != null) tvValue.setText(String.valueOf(value.intValue()) + " W");
        }

    }

}
