/*
 * Shows a CO2 intensity reading on a dashboard as a number and a needle that swings through a half
 * circle between a lower and an upper bound. setupWidget loads both bounds from the widget's saved
 * parameters and then calls updateWidget. updateWidget reads the device value, passes it to
 * setValue for the needle and writes the text. The configuration menu adds a dialog that edits
 * both bounds, applies them at once and saves them under the same keys setupWidget reads. The
 * needle's last target angle and an in-flight flag are kept between calls, so each rotation starts
 * where the previous one ended.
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
import com.galnono.common.devices.DevCO2Intensity;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.List;

public class WidgetCO2IntensityDash2 extends IHDashSensorWidget {

    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_co2_intensity_dash_2;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_co2_intensity_dash_2_desc;
    /**
     * Keys shared by two places: the bounds dialog writes the raw entered text under them, and
     * setupWidget parses that text back into the bounds.
     */
    protected static final String PARAM_MINVALUE = "min";
    protected static final String PARAM_MAXVALUE = "max";

    private ImageView ivHand;
    protected boolean valueToUse = false;
    /**
     * True while a needle animation runs. setValue drops any update that arrives in that window
     * instead of stacking a second rotation.
     */
    private boolean handAnimating = false;

    /**
     * Angle in degrees the needle was last sent to, used as the start of the next rotation; -90
     * marks the lower bound and +90 the upper.
     */
    private float currentAngle = 0f;
    private Double boundMin = 0d;
    /**
     * The default range of 0 to 800 holds until saved parameters or the dialog replace it.
     */
    private Double boundMax = 800d;

    @Override
    public boolean validateDevice(IHDevice dev) {
        // Only CO2 intensity devices are accepted, because updateWidget casts the bound device to
        // that type.
        return dev instanceof DevCO2Intensity;
    }


    public WidgetCO2IntensityDash2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {

        List<DialogItem> items = super.getConfigurationMenuItems();

        // The bounds item is offered only once a device is bound.
        if (mDevice != null) {
            items.add(new IconItem() {
                @Override
                public int getIconResource() {
                    return ResourceIds.DrawableRes.ic_perm_data_setting_black_48dp;
                }

                @Override
                public String getName(Context context) {
                    return context.getString(ResourceIds.StringIds.menu_minmax);
                }

                @Override
                public boolean onClick(IHDevActivity activity, View v) {
                    final DashboardActivity act = (DashboardActivity) activity;

                    final MinMaxDialog dialog = new MinMaxDialog(activity, boundMin, boundMax);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            android.support.v7.app.AlertDialog myDialog = (android.support.v7.app.AlertDialog) dialog;
                            TextView minValueET = (TextView) myDialog.findViewById(ResourceIds.ViewIds.value_min);
                            TextView maxValueET = (TextView) myDialog.findViewById(ResourceIds.ViewIds.value_max);

                            // Both fields are parsed before either setter runs. If either fails to
                            // parse, both bounds stay unchanged; the error is only printed and the
                            // dialog still closes.
                            try {
                                Double newMin = Double.parseDouble(minValueET.getText().toString());
                                setBoundMax(Double.parseDouble(maxValueET.getText().toString()));
                                setBoundMin(newMin);
                                // Redraws the needle against the new bounds before they are saved.
                                updateWidget();

                                // The raw text is stored, not the parsed numbers, and setupWidget
                                // parses it again on the next load.
                                DashWidgetDef dwd = act.findWidgetDefById(id);
                                if (dwd != null) {
                                    dwd.params.put(PARAM_MINVALUE, minValueET.getText().toString());
                                    dwd.params.put(PARAM_MAXVALUE, maxValueET.getText().toString());
                                }
                                act.persistDashboards();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                    return true;
                }
            });
        }

        return items;
    }

    @Override
    public void changeIconDefault() {
        // overridden : no icon by default
    }

    @Override
    public boolean isIconCustomizable() {
        return false;
    }

    public void setBoundMax(Double boundMax) {
        this.boundMax = boundMax;
    }

    public void setBoundMin(Double boundMin) {
        this.boundMin = boundMin;
    }

    /**
     * Rotate the hand according to the percentage of the given value
     */
    protected void setValue(Double value) {
        ivHand = (ImageView) findViewById(ResourceIds.ViewIds.img_hand);
        float p;

        // A missing value is drawn as 0, and a negative one by its magnitude, so -120 draws like
        // 120.
        if (value == null) {
            value = 0d;
        }

        if (value < 0) {
            value = Math.abs(value);
        }

        // Clamps the value between the smaller and the larger bound, so the needle never passes
        // either end of the dial even when the bounds are entered reversed.
        double lo = Math.min(boundMin, boundMax);
        double hi = Math.max(boundMin, boundMax);
        if (value < lo) {
            value = lo;
        }

        if (value > hi) {
            value = hi;
        }

        // Equal bounds would make the divisor zero, so the needle rests at -90 instead.
        if (boundMax.doubleValue() == boundMin.doubleValue()) {
            p = -90f;
        } else {
            // Maps the range onto -90..+90 degrees. With bounds 0 and 800, a value of 400 gives
            // 400*180/800-90 = 0 (upright), and 52 gives about -78.3. With the bounds swapped the
            // divisor turns negative and the needle runs the other way.
            p =  (float)((value - boundMin) * 180d / (boundMax - boundMin)) - 90f;
        }

        // avoid concurrent animations on hands
        if (!handAnimating) {
            // The pivot sits at the horizontal centre, 83.3% down the hand image. Fill-after keeps
            // the hand at its end angle once the 900 ms run finishes, because the view itself is
            // never rotated.
            RotateAnimation anim = new RotateAnimation(currentAngle, p, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.833f);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(900);
            anim.setFillEnabled(true);
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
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

            // currentAngle advances only when an animation is started, so a call that was skipped
            // leaves the next rotation starting from the old angle.
            if (ivHand != null) {
                ivHand.startAnimation(anim);
                currentAngle = p;
            }
        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        // Saved bounds are ignored in demo mode, which keeps the defaults. Each bound is parsed on
        // its own, so one bad entry keeps only that bound's default.
        if ((mParams != null) && (!isDemoMode)) {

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
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs after the bounds are loaded, so the first needle position already uses them.
        updateWidget();
    }


    @Override
    public void updateWidget() {

        // In the layout editor preview nothing is read or drawn.
        if (isInEditMode()) { return; }

        TextView tv = (TextView) findViewById(ResourceIds.ViewIds.co2_value);

        if (mDevice != null) {
            DevCO2Intensity dev = (DevCO2Intensity) mDevice;
            Double newValue = dev.getValue();
            if (newValue != null) {
                setValue(newValue);
                // The number is truncated, not rounded: 412.7 shows as 412 followed by the unit
                // text.
                tv.setText(String.valueOf(newValue.intValue()) + " " + dev.getUnit(Unit.DATA_TYPE_CO2_INTENSITY).getValue());
            } else {
                // A bound device with no reading yet shows ?? and leaves the needle where it was.
                tv.setText("??");
            }

        } else {

            // Without a device, the widget shows a fixed sample value of 52 on both the needle and
            // the text.
            setValue(52d);
            if (tv != null) {
                tv.setText("52");
            }
        }

        updateUIElements();
    }
}
