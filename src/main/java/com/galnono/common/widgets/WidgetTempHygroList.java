/*
 * Shows a device's name, temperature and, when present, humidity as animated text in a list row,
 * and switches the row icon between a temperature drawable and a temperature-humidity drawable.
 * setupWidget looks up both text switchers, makes this class their view factory, gives them fade
 * animations and then calls updateWidget. updateWidget rereads both values from the device on each
 * call, so setupWidget must have run first. Each changeIcons variant that applies an icon sets
 * mIconCustomized, which stops updateWidget from replacing the chosen icon afterwards.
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
import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.devices.Unit;

// Text temperature + hygro.
public class WidgetTempHygroList extends AWidgetSensor implements ViewSwitcher.ViewFactory {
    /**
     * Temperature text switcher; it is assigned in setupWidget, and updateWidget uses it without a
     * null check.
     */
    TextSwitcher tst;
    /**
     * Humidity text switcher; updateWidget shows it or removes it from layout depending on the
     * reading.
     */
    TextSwitcher tsh = null;
    /**
     * Set once a custom icon is applied through changeIcons. From then on, updateWidget no
     * longer swaps the icon between the temperature and temperature-humidity drawables.
     */
    boolean mIconCustomized = false;

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_TEMPHYGRO.list;
    }

    public WidgetTempHygroList(Context ctx) {
        super(ctx);
    }

    public WidgetTempHygroList(Context ctx, AttributeSet attrs) { super(ctx, attrs); }

    @Override
    public void setupWidget() {
        ((TextView) this.findViewById(ViewIds.device_name)).setText(this.mDevice.getName());
        tst = (TextSwitcher) this.findViewById(ViewIds.temp_value);
        tst.setFactory(this);
        // Both switchers receive the same fade-in and fade-out Animation objects.
        Animation in = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out);
        tst.setInAnimation(in);
        tst.setOutAnimation(out);
        // hygro
        tsh = (TextSwitcher) this.findViewById(ViewIds.hygro_value);
        tsh.setFactory(this);
        tsh.setInAnimation(in);
        tsh.setOutAnimation(out);
        // Fills both texts right away so the row is not blank until the next update.
        updateWidget();
    }

    /**
     * Called by each TextSwitcher to build its two children: medium text, vertically centred,
     * filling the parent's height.
     */
    @Override
    public View makeView() {
        TextView t = new TextView(getContext());
        t.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        return t;
    }

    @Override
    public void updateWidget() {
        ImageView iconView = (ImageView) this.findViewById(ViewIds.device_icon);
        DevTempHygro dev = (DevTempHygro) mDevice;
        Double hygrVal = dev.getHygroValue();

        Double tempVal = dev.getTempValue();
        // A missing reading shows N/A; otherwise one decimal plus the device's temperature unit,
        // so 21.46 with a unit value of °C shows 21.5°C, with the decimal separator of the default
        // locale.
        if (tempVal == null)
            tst.setText("N/A");
        else
            tst.setText(String.format("%.1f", tempVal) + dev.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue());
        // A humidity of exactly 0 counts as no reading: the humidity text is removed from layout
        // and the plain temperature icon is used.
        if(hygrVal == null || hygrVal == 0. ) {
            tsh.setVisibility(View.GONE);
            if(!mIconCustomized) {
                iconView.setImageResource(DrawableRes.sensor_temp);
            }
        } else {
            tsh.setVisibility(View.VISIBLE);
            // intValue truncates, so 55.9 with a unit value of % shows as " / 55%".
            tsh.setText(" / "+String.valueOf(hygrVal.intValue())+dev.getUnit(Unit.DATA_TYPE_HYGROMETRY).getValue());
            if(!mIconCustomized) {
                iconView.setImageResource(DrawableRes.sensor_temphum);
            }
        }
        updateUIElements();
        handleUnknownStatus();
    }

    @Override
    public void changeIcons(int idx) {
        ImageView iconView = (ImageView) this.findViewById(ViewIds.device_icon);

        mIconCustomized = true;
        iconView.setImageResource(IHMain.listIcon(idx, 0));
    }

    @Override
    public void changeIcons(Bitmap i, int idx) {
        // Only index 0 is applied; a bitmap for any other index is ignored.
        if (idx == 0) {
            ImageView iconView = (ImageView) this.findViewById(ViewIds.device_icon);
            mIconCustomized = true;
            iconView.setImageBitmap(i);
        }
    }

    @Override
    public void changeIcons(String url) {
        ImageView iconView = (ImageView) this.findViewById(ViewIds.device_icon);
        mIconCustomized = true;
        // A target width of 0 lets Picasso scale the width to keep the aspect ratio at the
        // computed height.
        Picasso.with(getContext()).load(url).resize(0, computeHeight()).into(iconView);
    }
}
