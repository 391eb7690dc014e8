/*
 * List row for a pressure sensor: the reading appears in a TextSwitcher that fades between values,
 * and a ViewSwitcher of trend icons shows the direction of the last change. onFinishInflate must
 * run first, because it builds both switchers and stores ts, which setupWidget and updateWidget
 * both write to. setupWidget sets the name and the first value without animation and hides the
 * trend icon. updateWidget compares the current and previous readings to choose the icon and
 * animates the new value in.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Picasso;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevPressure;
import com.galnono.common.devices.Unit;

/**
 * Widget for a sensor for list.
 */
public class WidgetPressureList extends AWidgetSensor implements
ViewSwitcher.ViewFactory {

    /**
     * Value display taken from the layout in onFinishInflate; it stays null until then.
     */
    TextSwitcher ts = null;

    /**
     * Constructor - Standard
     *
     * @param context
     */
    public WidgetPressureList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor - Standard
     *
     * @param context
     */
    public WidgetPressureList(Context context) {
        super(context);
    }

    @Override
    public void changeIcons(int resid) {
        ImageView iv = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
        iv.setImageResource(IHMain.listIcon(resid, 0));
    }

    @Override
    public void changeIcons(String usedIconUrl) {
        ImageView iv = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
        Picasso.with(getContext()).load(usedIconUrl).resize(0, computeHeight()).into(iv);
    }

    @Override
    public void changeIcons(Bitmap bmp, int status) {
        if (status == 0) {
            // Normal icon
            ImageView iv = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
            iv.setImageBitmap(bmp);
        }
        // Other statuses (i.e. High or Low) are not handled here
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_PRESSURE.list;
    }

    @Override
    public View makeView() {

        // The TextSwitcher calls this through setFactory to create each of its text children,
        // vertically centred in medium text so that both children look the same.
        TextView sensorTxt = new TextView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        sensorTxt.setLayoutParams(params);
        sensorTxt.setGravity(Gravity.CENTER_VERTICAL);
        sensorTxt.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        return sensorTxt;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        this.ts = (TextSwitcher) findViewById(ResourceIds.ViewIds.pressure_value);
        // setFactory must come before any setText, because the switcher builds its children
        // through makeView.
        this.ts.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        this.ts.setInAnimation(in);
        this.ts.setOutAnimation(out);

        ViewSwitcher vs  = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);
        vs.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        vs.setOutAnimation(AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_out));
    }

    @Override
    public void setupWidget() {
        DevPressure sensor = (DevPressure) mDevice;

        TextView tv = (TextView) findViewById(ResourceIds.ViewIds.device_name);
        tv.setText(mDevice.getName());

        ViewSwitcher vs  = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);
        // No previous reading is compared at setup, so the trend icon starts hidden.
        vs.setVisibility(View.INVISIBLE);

        Double pressureVal = sensor.getValue();
        // Writing straight into the current child shows the first value without the fade. Unlike
        // updateWidget, this prints the value truncated to an integer.
        if(pressureVal == null) {
            ((TextView)this.ts.getCurrentView()).setText("N/A");
        }
        else {
            ((TextView)this.ts.getCurrentView()).setText(String.valueOf(pressureVal.intValue()) + " " + sensor.getUnit(Unit.DATA_TYPE_PRESSURE).getValue());
        }

        handleUnknownStatus();
    }

    @Override
    public void updateWidget() {
        DevPressure sensor = (DevPressure) mDevice;

        Double value = sensor.getValue();
        Double prevValue = sensor.getPrevValue();

        ViewSwitcher viewSwitcher  = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);
        // The trend icon is only changed when both the current and the previous readings exist.
        if(viewSwitcher != null && value != null && prevValue != null) {
            final ImageView iconDown = (ImageView ) findViewById(ResourceIds.ViewIds.icon_down);

            // icon_down is one child of the switcher. If it is showing and the value rose,
            // showNext moves to the other child; if another child is showing and the value fell,
            // showPrevious goes back to icon_down. For example, previous 1010 and current 1008
            // with the other child showing switches to icon_down. Equal values hide the icon, and
            // a change that already matches the shown icon just keeps it visible.
            if (viewSwitcher.getCurrentView() == iconDown && value > prevValue) {
                viewSwitcher.setVisibility(View.VISIBLE);
                viewSwitcher.showNext();
            } else if (viewSwitcher.getCurrentView() != iconDown && value < prevValue) {
                viewSwitcher.setVisibility(View.VISIBLE);
                viewSwitcher.showPrevious();
            } else if (value.doubleValue() == prevValue.doubleValue()) {
                viewSwitcher.setVisibility(View.INVISIBLE);
            } else {
                viewSwitcher.setVisibility(View.VISIBLE);
            }
        }

        // A missing reading shows N/A through the same fade animation.
        if(value == null) {
            this.ts.setText("N/A");
        }
        else {
            // setText on the TextSwitcher fades the new text in; the full double is printed here,
            // for example 1013.7 followed by the unit value.
            this.ts.setText(value+" "+sensor.getUnit(Unit.DATA_TYPE_PRESSURE).getValue());
        }

        updateUIElements();
        handleUnknownStatus();
    }
}
