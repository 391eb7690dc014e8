/*
 * Dashboard sensor tile for a rain gauge: updateWidget shows the instant rain with one decimal and
 * the accumulated total as a whole number, and while the instant value is above zero it flashes
 * the background unless the flashalert parameter is "false". The flash is a self-rescheduling
 * Runnable on the view's Handler that calls animateBackground to fade between the original
 * background and the theme's red background, with blueBack recording which side is showing. Losing
 * focus or detaching stops the ticker; losing focus also drops the cached TransitionDrawable so it
 * is rebuilt later. The configuration menu adds a checkable item that writes the parameter into
 * the dashboard definition and saves it.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.Unit;
import com.galnono.common.menu.CheckableItem;
import com.galnono.common.menu.DialogItem;

import java.util.List;

/**
 * A sensor widget that displays rain values and flashes its background
 * while it rains.
 */
public class WidgetRainDash extends IHDashSensorWidget {
    public static int WIDGET_LAYOUTRESOURCE = LayoutIds.widget_rain_dash;
    public static int WIDGET_DESCRIPTION = StringIds.widget_sensor_dash_desc;

    /**
     * Key in the widget parameters; only the exact string "false" turns flashing off, any other or
     * missing value keeps it on.
     */
    private static final String PARAM_FLASHALERT = "flashalert";

    protected boolean valueToUse = false;

    // Current state of the background animation.
    private boolean blueBack = false;
    /**
     * Built on the first animateBackground call and reused, so later flashes fade between the same
     * two layers.
     */
    private TransitionDrawable mTransition = null;
    private boolean mFlashAlerts = true;
    /**
     * Fade length in ms; the ticker waits this plus 600 ms, so each toggle starts 1400 ms after
     * the previous one.
     */
    private static int FLASHDELAY = 800;

    public WidgetRainDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fades the widget background to the theme's flash drawable when
     * back is true, or back to the original background otherwise.
     */
    private void animateBackground(boolean back) {
        View v = findViewById(ViewIds.dashwidget_bg);
        // Layer 0 is the current background, layer 1 the theme's red background.
        if (mTransition == null) {
            Drawable csl = getContext().getResources().getDrawable(mIHm.mCurTheme.getRedBackgroundRes());
            int padding = (int) IHUtils.dipToPixels(getContext(), 5.0F);
            Drawable instDraw = v.getBackground();
            // If the background is already a transition from an earlier cycle, its first layer is
            // reused so transitions do not nest.
            if (instDraw instanceof TransitionDrawable) {
                instDraw = ((TransitionDrawable) instDraw).getDrawable(0);
            }
            Drawable[] currentAndNewDrawables = {instDraw, csl};
            mTransition = new TransitionDrawable(currentAndNewDrawables);
            v.setBackgroundDrawable(mTransition);
            // Setting a background can replace the view's padding with the drawable's, so 5 dp is
            // applied again on all sides.
            v.setPadding(padding, padding, padding, padding);
        }
        // startTransition fades to layer 1 and reverseTransition fades back, each over FLASHDELAY
        // ms.
        if (back) {
            mTransition.startTransition(FLASHDELAY);
        } else {
            mTransition.reverseTransition(FLASHDELAY);
        }
        blueBack = back;
    }

    @Override
    public void changeIconDefault() {
        // A custom image name wins over a custom URL; the rain icon of the current icon set is
        // used only when neither is set.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_RAIN.dash);
        }
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> items = super.getConfigurationMenuItems();

        CheckableItem flashAlerts = new CheckableItem() {
            @Override
            public String getName(Context context) {
                return context.getString(StringIds.menu_flashalerts);
            }

            @Override
            public boolean onClick(IHDevActivity a, View clickedView) {
                // Assumes the widget sits in a DashboardActivity, reached through the widget's
                // activity field.
                DashboardActivity da = (DashboardActivity) activity;
                DashWidgetDef mWidget = da.findWidgetDefById(id);
                if (mWidget != null) {
                    // Stores the opposite of the current checked state, so each click toggles the
                    // setting.
                    mWidget.params.put(PARAM_FLASHALERT, isChecked(a, clickedView) ? "false" : "true");
                }
                da.persistDashboards();
                da.notifyDataChanged();
                return true;
            }

            @Override
            public boolean isChecked(Context context, View clickedView) {
                DashWidgetDef mWidget = ((DashboardActivity) activity).findWidgetDefById(id);
                if (mWidget != null) {
                    String param = mWidget.params.get(PARAM_FLASHALERT);
                    // Mirrors setupWidget: checked unless the stored value is exactly "false".
                    if (param != null && param.equals("false")) {
                        return false;
                    }
                }
                return true;
            }
        };

        items.add(flashAlerts);

        return items;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stop the flash animation when detached.
        getHandler().removeCallbacks(mAnimTicker);
    }

    @Override
    public void onWidFocusGet() {
        super.onWidFocusGet();
        updateWidget();
    }

    @Override
    public void onWidFocusLost() {
        super.onWidFocusLost();
        // Stopping first fades a red background back; the next flash then rebuilds the transition
        // from the view's current background.
        stopFlashAnimation();
        mTransition = null;
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        // Read at setup; a menu toggle takes effect here only when setupWidget runs again.
        if (mParams != null && mParams.get(PARAM_FLASHALERT) != null && mParams.get(PARAM_FLASHALERT).equals("false")) {
            mFlashAlerts = false;
        }
        updateWidget();
    }

    /**
     * Start/re-start the color flash animation.
     */
    void startFlashAnimation() {
        Handler h = getHandler();
        if (h != null) {
            // Removing pending runs first keeps a single ticker; each call toggles at once and
            // restarts the 1400 ms cycle, which happens on every refresh while rain is above zero.
            h.removeCallbacks(mAnimTicker);
            h.post(mAnimTicker);
        }
    }

    /**
     * Stop the color flash animation.
     */
    void stopFlashAnimation() {
        Handler h = getHandler();
        if (h != null) {
            h.removeCallbacks(mAnimTicker);
        }
        // Fades back only when the red layer is showing, so a stopped widget ends on its original
        // background.
        if (blueBack) {
            animateBackground(false);
        }
    }

    // Toggles the background and reschedules itself while attached.
    private final Runnable mAnimTicker = new Runnable() {
        @Override
        public void run() {
            animateBackground(!blueBack);

            Handler h = getHandler();
            // Stops rescheduling once the widget is detached or has no Handler.
            if (h != null && mAttached) {
                h.postDelayed(mAnimTicker, FLASHDELAY + 600);
            }
        }
    };

    @Override
    public void updateWidget() {
        // Get widget elements.
        TextView tvRain = (TextView) findViewById(ViewIds.val_rain_instant);
        TextView tvTotal = (TextView) findViewById(ViewIds.val_rain_total);
        Double dRain = 0.0;

        Double dTotal = 0.0;
        boolean rainned;

        if (mDevice != null) {
            DevRain mDev = (DevRain) mDevice;

            dRain = mDev.getInstantRain();
            dTotal = mDev.getAccuRain();

            if (dRain != null) {
                // One decimal with the rain unit, e.g. 2.36 becomes "2.4"; String.format uses the
                // default locale for the decimal mark.
                tvRain.setText(String.format("%.1f", dRain) + " " + mDev.getUnit(Unit.DATA_TYPE_RAIN).getValue());
            } else {
                tvRain.setText("N/A");
            }


            if (dTotal != null) {
                // intValue truncates, e.g. 1052.8 shows as 1052.
                tvTotal.setText(dTotal.intValue() + " " + mDev.getUnit(Unit.DATA_TYPE_RAINACC).getValue());
                tvTotal.setVisibility(View.VISIBLE);
            } else {
                tvTotal.setVisibility(View.GONE);
            }

            // A null or zero instant reading counts as no rain.
            rainned = (dRain != null) && (dRain > 0);

            // With flashing disabled neither start nor stop runs, so the background is left as it
            // is.
            if (mFlashAlerts) {
                if (rainned) {
                    startFlashAnimation();
                } else {
                    stopFlashAnimation();
                }
            }

            updateUIElements();
        } else if (tvRain != null && tvTotal != null) {
            // No device: show sample values.
            tvRain.setText("12 mm/h");
            tvTotal.setText("1052 mm");
        }
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        return device instanceof DevRain;
    }
}
