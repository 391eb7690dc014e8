/*
 * List row that shows a remote rocker's state as text: the TextSwitcher gets its factory and fade
 * animations when the layout is inflated, setupWidget sets the device name and updateWidget writes
 * the state into the switcher. The changeIcons variants set the single device icon from an index,
 * a bitmap or a loaded image, with the generic list icon as default.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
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
import com.galnono.common.devices.DevRemoteRocker1;

public class WidgetRemoteRocker1 extends AWidgetSensor implements ViewSwitcher.ViewFactory {
    /**
     * Set in onFinishInflate, so updateWidget relies on the inflated layout holding a sensor_value
     * switcher.
     */
    TextSwitcher ts = null;

    public WidgetRemoteRocker1(Context context) {
        super(context);
    }

    public WidgetRemoteRocker1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void changeIcons(int iconIdx) {
        ImageView icon = (ImageView) findViewById(ViewIds.device_icon);
        icon.setImageResource(IHMain.listIcon(iconIdx, 0));
    }

    @Override
    public void changeIcons(Bitmap imageBitmap, int type) {
        // Only type 0 applies, as the row has one icon.
        if (type == 0) {
            ImageView icon = (ImageView) findViewById(ViewIds.device_icon);
            icon.setImageBitmap(imageBitmap);
        }
    }

    @Override
    public void changeIcons(String resId) {
        ImageView icon = (ImageView) findViewById(ViewIds.device_icon);

        Picasso.with(getContext()).load(resId).resize(0, computeHeight()).into(icon);
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_GENERIC.list;
    }

    /**
     * Factory for the switcher's child views; each gets vertically centred medium text.
     */
    @Override
    public View makeView() {
        TextView t = new TextView(getContext());
        t.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        return t;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        ts = (TextSwitcher) findViewById(ViewIds.sensor_value);
        // The factory is set before any text so the switcher has views to show.
        ts.setFactory(this);

        Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);

        ts.setInAnimation(in);
        ts.setOutAnimation(out);
    }

    @Override
    public void setupWidget() {
        TextView nametv = (TextView) findViewById(ViewIds.device_name);
        nametv.setText(mDevice.getName());

        updateWidget();
    }

    @Override
    public void updateWidget() {
        DevRemoteRocker1 dm = (DevRemoteRocker1) mDevice;
        String res = "";

        // State 1 shows "ON", 2 shows "OFF", and any other value leaves the text empty.
        switch (dm.getRemoteState()) {
            case 1: res = "ON"; break;
            case 2: res = "OFF"; break;
        }

        ts.setText(res);
        handleUnknownStatus();
    }
}
