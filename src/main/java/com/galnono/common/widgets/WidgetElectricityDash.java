/*
 * Shows instantaneous power as a gauge: a hand image turns across a 180-degree arc between a lower
 * and an upper bound, and a text line shows the reading. The bounds start at 0 and 5000.
 * setupWidget replaces them from the widget's "min" and "max" params. A menu item opens
 * MinMaxDialog, which sets new bounds, writes them back into the dashboard definition and saves
 * the dashboards. updateWidget passes each reading to setValue, which clamps it and animates the
 * hand. The animation flag makes readings that arrive during a swing get dropped.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.ResourceIds;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.DevTeleInfo;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.List;

public class WidgetElectricityDash extends IHDashSensorWidget {
    /**
     * These keys are read in setupWidget and are the same "min" and "max" keys the dialog writes
     * into the widget definition.
     */
    protected static final String PARAM_MAXVALUE = "max";
    protected static final String PARAM_MINVALUE = "min";
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_electricity_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_electricity_dash_desc;
    private ImageView ivHand;
    protected boolean valueToUse = false;
    /**
     * This is true between the start and end callbacks of the hand animation. While it is set,
     * setValue starts no new animation, so a reading that arrives mid-swing is dropped and not
     * queued.
     */
    private boolean handAnimating = false;
    /**
     * This is the angle the hand was last sent to, used as the start of the next rotation. It
     * changes only when an animation is actually started.
     */
    private float currentAngle = 0.0f;
    private Double boundMin = Double.valueOf(0.0d);
    private Double boundMax = Double.valueOf(5000.0d);

    public WidgetElectricityDash(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Left empty so the gauge never gets a device icon. This goes with isIconCustomizable
     * returning false.
     */
    public void changeIconDefault() {
    }

    public Double getBoundMax() {
        return this.boundMax;
    }

    public Double getBoundMin() {
        return this.boundMin;
    }

    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> menuItems = super.getConfigurationMenuItems();
        // The min/max item is offered only for a bound device that is not DevTeleInfo, whose hand
        // follows the meter reading instead.
        if (!(this.mDevice == null || (this.mDevice instanceof DevTeleInfo))) {
            menuItems.add(new IconItem() {
                public int getIconResource() {
                    return ResourceIds.DrawableRes.ic_perm_data_setting_black_48dp;
                }

                public String getName(Context context) {
                    return context.getString(ResourceIds.StringIds.menu_minmax);
                }

                public boolean onClick(IHDevActivity iHDevActivity, View view) {
                    final DashboardActivity act = (DashboardActivity) iHDevActivity;
                    MinMaxDialog dialog = new MinMaxDialog(iHDevActivity, WidgetElectricityDash.this.boundMin, WidgetElectricityDash.this.boundMax);
                    // -1 is DialogInterface.BUTTON_POSITIVE.
                    dialog.setButton(-1, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            android.support.v7.app.AppCompatDialog dialog = (android.support.v7.app.AppCompatDialog) dialogInterface;
                            TextView textView = (TextView) dialog.findViewById(ResourceIds.ViewIds.value_min);
                            TextView textView2 = (TextView) dialog.findViewById(ResourceIds.ViewIds.value_max);
                            // If either field does not parse, neither bound is changed and nothing
                            // is saved; the dialog closes in both cases.
                            try {
                                // Both fields are parsed before either bound is set, so a bad max
                                // leaves the min unchanged too.
                                double newMin = Double.parseDouble(textView.getText().toString());
                                double newMax = Double.parseDouble(textView2.getText().toString());
                                WidgetElectricityDash.this.setBoundMin(newMin);
                                WidgetElectricityDash.this.setBoundMax(newMax);
                                WidgetElectricityDash.this.updateWidget();
                                DashWidgetDef findWidgetDefById = act.findWidgetDefById(WidgetElectricityDash.this.id);
                                if (findWidgetDefById != null) {
                                    // The raw text is stored, not the parsed numbers, and
                                    // setupWidget parses it again on the next load.
                                    findWidgetDefById.params.put("min", textView.getText().toString());
                                    findWidgetDefById.params.put("max", textView2.getText().toString());
                                }
                                act.persistDashboards();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialogInterface.dismiss();
                        }
                    });
                    dialog.show();
                    return true;
                }
            });
        }
        return menuItems;
    }

    public boolean isIconCustomizable() {
        return false;
    }

    public void setBoundMax(Double d) {
        this.boundMax = d;
    }

    public void setBoundMin(Double d) {
        this.boundMin = d;
    }

    protected void setValue(Double d) {
        this.ivHand = (ImageView) findViewById(ResourceIds.ViewIds.img_hand);
        double rawValue = d == null ? 0.0d : d.doubleValue();
        // For DevTeleInfo, the hand follows getMeter() and the passed reading is ignored.
        if (this.mDevice instanceof DevTeleInfo) {
            rawValue = (double) ((DevTeleInfo) this.mDevice).getMeter();
        }
        // Negative readings are shown by their magnitude, then clamped between the two bounds.
        Double value = Double.valueOf(rawValue < 0.0d ? Math.abs(rawValue) : rawValue);
        // lo and hi are used so that clamping still works when the bounds are entered in reverse
        // order.
        double lo = Math.min(this.boundMin, this.boundMax);
        double hi = Math.max(this.boundMin, this.boundMax);
        if (value.doubleValue() < lo) {
            value = lo;
        }
        if (value.doubleValue() > hi) {
            value = hi;
        }
        double span = this.boundMax.doubleValue() - this.boundMin.doubleValue();
        // The clamped value is mapped onto the range -90 to +90 degrees. With bounds 0 and 5000, a
        // reading of 1250 gives 180*1250/5000 - 90 = -45. Reversed bounds mirror the arc. Equal
        // bounds would divide by zero, so they pin the hand at -90.
        float doubleValue = span == 0.0d ? -90.0f : ((float) ((180.0d * (value.doubleValue() - this.boundMin.doubleValue())) / span)) - 90.0f;
        if (!this.handAnimating) {
            // Type 1 is Animation.RELATIVE_TO_SELF, so the pivot is at the horizontal centre of
            // the hand image and 83.3% of the way down. fillAfter keeps the hand at its end angle
            // after the 900 ms swing.
            RotateAnimation rotateAnimation = new RotateAnimation(this.currentAngle, doubleValue, 1, 0.5f, 1, 0.833f);
            rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            rotateAnimation.setDuration(900);
            rotateAnimation.setFillEnabled(true);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    WidgetElectricityDash.this.handAnimating = false;
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                    WidgetElectricityDash.this.handAnimating = true;
                }
            });
            // currentAngle is updated only when the hand view exists, so the next swing starts
            // from where the hand really is.
            if (this.ivHand != null) {
                this.ivHand.startAnimation(rotateAnimation);
                this.currentAngle = doubleValue;
            }
        }
    }

    public void setupWidget() {
        super.setupWidget();
        // Saved bounds are ignored in demo mode. A value that does not parse is logged, and the
        // bound keeps its previous value or default.
        if (mParams != null && !this.isDemoMode) {
            if (mParams.get(PARAM_MINVALUE) != null) {
                try {
                    setBoundMin(Double.parseDouble(mParams.get(PARAM_MINVALUE)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (mParams.get(PARAM_MAXVALUE) != null) {
                try {
                    setBoundMax(Double.parseDouble(mParams.get(PARAM_MAXVALUE)));
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        updateWidget();
    }

    public void updateWidget() {
        // isInEditMode is the View check for the layout editor preview, where no device data is
        // available.
        if (!isInEditMode()) {
            TextView textView = (TextView) findViewById(ResourceIds.ViewIds.elec_value);
            if (this.mDevice != null) {
                // The cast needs the bound device to be a DevElectricity.
                DevElectricity iHDevice = (DevElectricity) this.mDevice;
                Double curPower = iHDevice.getCurPower();
                if (curPower != null) {
                    // The hand is driven by the clamped value, while the text below shows the raw
                    // reading cut to an int with the device's electricity unit. A null reading
                    // shows "??" and leaves the hand where it was.
                    setValue(curPower);
                    textView.setText(String.valueOf(curPower.intValue()) + " " + iHDevice.getUnit(Unit.DATA_TYPE_ELECTRICITY).getValue());
                } else {
                    textView.setText("??");
                }
            } else {
                // With no device bound, a sample of 1250 W is shown, which puts the hand at -45
                // degrees with the default bounds.
                Double valueOf = Double.valueOf(1250.0d);
                setValue(valueOf);
                if (textView != null) {
                    textView.setText(String.valueOf(valueOf.intValue()) + " W");
                }
            }
            updateUIElements();
        }
    }

    public boolean validateDevice(IHDevice iHDevice) {
        return iHDevice instanceof DevElectricity;
    }
}
