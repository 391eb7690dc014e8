/*
 * Shows a generic data device as a list row: its name and a value in a TextSwitcher that fades
 * between old and new text, plus an icon set from a resource, a bitmap or a remote image loaded
 * with Picasso. onFinishInflate must run before setupWidget or updateWidget because both use the
 * switcher it configures. setupWidget writes the value straight into the visible view, while
 * updateWidget animates to it; both append getDefaultUnit and then call handleUnknownStatus.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Picasso;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevGenericData;

public class WidgetGenericDataList extends AWidgetData implements ViewSwitcher.ViewFactory {

    /**
     * Null until onFinishInflate finds it in the layout.
     */
    TextSwitcher valueSwitcher = null;

    public WidgetGenericDataList(Context context) {
        super(context);
    }

    public WidgetGenericDataList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void changeIcons(int idRes) {
        ImageView img = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
        // The resource index is turned into a list-sized icon by IHMain.listIcon before being
        // shown.
        img.setImageResource(IHMain.listIcon(idRes, 0));
    }

    @Override
    public void changeIcons(Bitmap bitmap, int idRes) {
        ImageView img = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
        // The bitmap is only applied when idRes is 0; any other id leaves the current icon
        // unchanged.
        if (idRes == 0) {
            img.setImageBitmap(bitmap);
        }
    }
 
    @Override
    public void changeIcons(String remoteImage) {
        ImageView img = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
        // Picasso treats a width of 0 as "keep aspect ratio", so the image is scaled to the row
        // height from computeHeight.
        Picasso.with(getContext())
            .load(remoteImage)
            .resize(0, computeHeight())
            .into(img);
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_OPEN_DATA.list;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        valueSwitcher = (TextSwitcher) findViewById(ResourceIds.ViewIds.data_value);
        // The factory must be set before any text is shown, since the switcher builds its two
        // child TextViews through makeView.
        valueSwitcher.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(getContext(),android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getContext(),android.R.anim.fade_out);
        valueSwitcher.setInAnimation(in);
        valueSwitcher.setOutAnimation(out);
    }

    /**
     * Suffix added to each value; it is empty here, so "42" displays as "42", and a subclass can
     * return its own unit.
     */
    protected String getDefaultUnit() {
        return "";
    }

    @Override
    public void setupWidget() {
        // mDevice is expected to be a DevGenericData here, as the cast has no type check.
        DevGenericData sensor = (DevGenericData) mDevice;

        TextView txtMain = (TextView) findViewById(ResourceIds.ViewIds.device_name);
        txtMain.setText(mDevice.getName());

        String value = sensor.getValue();
        // Writing into the current view directly shows the first value with no fade.
        if (value == null) {
            ((TextView) valueSwitcher.getCurrentView()).setText("N/A");
        } else {
            String unit = this.getDefaultUnit();
            String s = value + unit;
            ((TextView) valueSwitcher.getCurrentView()).setText(s);
        }

        handleUnknownStatus();
    }

    @Override
    public void updateWidget() {
        DevGenericData sensor = (DevGenericData) mDevice;
        String value     = sensor.getValue();
        if (value == null) {
            // setText on the switcher puts the text in the hidden view and swaps it in, running
            // the fade-out and fade-in animations set in onFinishInflate.
            valueSwitcher.setText("N/A");
        } else {
            String unit = this.getDefaultUnit();
            String s = value + unit;
            valueSwitcher.setText(s);
        }

        handleUnknownStatus();
    }

    @Override
    public View makeView() {
        // Each child is a medium-style TextView, centered vertically, that wraps its width and
        // fills the height of the switcher.
        TextView t = new TextView(getContext());
        t.setLayoutParams(new TextSwitcher.LayoutParams(
                TextSwitcher.LayoutParams.WRAP_CONTENT,
                TextSwitcher.LayoutParams.MATCH_PARENT));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        return t;
    }
}
