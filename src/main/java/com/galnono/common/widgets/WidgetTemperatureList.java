/*
 * List row showing a temperature with a trend icon that reflects whether the latest reading rose
 * or fell against the previous one. onFinishInflate wires the text switcher and the icon switcher
 * with fade animations as soon as the layout is inflated, so both exist before setupWidget writes
 * the first value without animation and hides the trend icon. Each updateWidget call compares the
 * current and previous device values to flip or hide the icon, then fades in the new text. The
 * changeIcons methods write directly to the device icon view, which updateWidget never touches, so
 * a chosen icon stays.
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
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevTemperature;
import com.galnono.common.devices.Unit;

/**
 * Text-only Temp widget
 */
public class WidgetTemperatureList extends AWidgetSensor implements ViewSwitcher.ViewFactory {

    /**
     * Assigned in onFinishInflate; setupWidget and updateWidget use it without a null check.
     */
    TextSwitcher ts = null;

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_TEMP.list;
    }

    public WidgetTemperatureList(Context ctx) {
        super(ctx);
    }

    public WidgetTemperatureList(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Set up TextSwitcher
        ts = (TextSwitcher) this.findViewById(ViewIds.temperature_value);
        // This class supplies the switcher's two TextView children through makeView.
        ts.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out);
        ts.setInAnimation(in);
        ts.setOutAnimation(out);

        // Icon switcher holding the trend icons; its children come from the layout, so no factory
        // is set here.
        ViewSwitcher ivs = (ViewSwitcher) this.findViewById(ViewIds.iconswitcher);
        ivs.setInAnimation(AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_in));
        ivs.setOutAnimation(AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out));
    }

    @Override
    public void setupWidget() {
        // The icon switcher is made invisible below, so no trend shows before updateWidget has
        // compared two readings.
        DevTemperature dev = (DevTemperature) mDevice;
        ((TextView) this.findViewById(ViewIds.device_name)).setText(mDevice.getName());
        ((ViewSwitcher) this.findViewById(ViewIds.iconswitcher)).setVisibility(View.INVISIBLE);
        Double value = dev.getValue();
        // Writes into the switcher's current child instead of calling setText, so the first value
        // appears without the fade and without moving to the other child.
        if (value == null)
            ((TextView) ts.getCurrentView()).setText("N/A");
        else
            ((TextView) ts.getCurrentView()).setText(String.format("%.1f", value) + dev.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue());
        handleUnknownStatus();
    }

    @Override
    public void updateWidget() {
        DevTemperature dev = (DevTemperature) mDevice;
        Double value = dev.getValue();
        Double prev = dev.getPrevValue();

        // Deal with TextSwitcher / icons
        ViewSwitcher ivs = (ViewSwitcher) this.findViewById(ViewIds.iconswitcher);
        // The trend logic needs both readings; if either is missing, the icon switcher keeps its
        // current child and visibility.
        if (ivs != null && value != null && prev != null) {
            ImageView down = (ImageView) this.findViewById(ViewIds.icon_down);
            // The switcher toggles between the down icon and the other child. For example, with
            // prev 20.0, value 20.5 and the down icon showing, showNext brings up the other icon.
            // A rise while that icon is already showing only makes it visible, and an unchanged
            // value hides the icon.
            if (ivs.getCurrentView() == down && value > prev) {
                ivs.setVisibility(View.VISIBLE);
                ivs.showNext();
            } else if (ivs.getCurrentView() != down && value < prev) {
                ivs.setVisibility(View.VISIBLE);
                ivs.showPrevious();
            } else if (value.doubleValue() == prev.doubleValue())
                ivs.setVisibility(View.INVISIBLE);
            else
                ivs.setVisibility(View.VISIBLE);
        }
        // Unlike setupWidget, setText here moves to the other child with the fade animation.
        if (value == null)
            ts.setText("N/A");
        else
            ts.setText(String.format("%.1f", value) + dev.getUnit(Unit.DATA_TYPE_TEMPERATURE).getValue());
        updateUIElements();
        handleUnknownStatus();
    }

    @Override
    public View makeView() {
        TextView t = new TextView(getContext());
        t.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        return t;
    }

    @Override
    public void changeIcons(int idx) {
        ImageView iconView = (ImageView) this.findViewById(ViewIds.device_icon);
        // updateWidget never sets device_icon, so this choice remains until another changeIcons
        // call.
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
        Picasso.with(getContext()).load(url).resize(0, computeHeight()).into(iconView);
    }
}
