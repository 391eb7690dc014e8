/*
 * Shows a wind sensor as a list row: the speed sits in a TextSwitcher that fades between values,
 * the direction follows it as " - X", and an up/down icon in a ViewSwitcher shows the trend
 * against the previous reading. The class is its own factory for the switcher's text views.
 * onFinishInflate must run before setupWidget or updateWidget, because it assigns valueSwitcher.
 * Setup writes the text with no animation; updates animate it.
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
import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.Unit;

public class WidgetWindList extends AWidgetSensor implements ViewSwitcher.ViewFactory {
	public WidgetWindList(Context context) { super(context); }
	public WidgetWindList(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    public View makeView() {
        TextView t = new TextView(getContext());
        t.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        return t;
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_WIND.list;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Both setup and update use this field, so they depend on inflation having finished first.
        valueSwitcher = (TextSwitcher) findViewById(R.ViewIds.wind_value);
        valueSwitcher.setFactory(this);
        Animation in = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out);
        valueSwitcher.setInAnimation(in);
        valueSwitcher.setOutAnimation(out);

        ViewSwitcher iconswitcher = (ViewSwitcher) findViewById(R.ViewIds.iconswitcher);
        iconswitcher.setInAnimation(AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_in));
        iconswitcher.setOutAnimation(AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out));
    }

    TextSwitcher valueSwitcher = null;

    @Override
    public void setupWidget() {
        DevWind sdevice = (DevWind) mDevice;
        TextView name = (TextView) findViewById(R.ViewIds.device_name);
        name.setText(mDevice.getName());

        ViewSwitcher iconswitcher = (ViewSwitcher) findViewById(R.ViewIds.iconswitcher);
        // The trend icon stays hidden until an update sees a change.
        iconswitcher.setVisibility(View.INVISIBLE);

        Double value = sdevice.getValue();
        if (value == null) {
            // Writing to the current child sets the text without the fade that setText on the
            // switcher would run.
            TextView currentView = (TextView) valueSwitcher.getCurrentView();
            currentView.setText("N/A");
        } else {
            TextView currentView = (TextView) valueSwitcher.getCurrentView();
            currentView.setText(String.format("%.1f", value) + " " + sdevice.getUnit(Unit.DATA_TYPE_WIND).getValue());
        }

        TextView tvDirection = (TextView) findViewById(R.ViewIds.wind_direction);
        // A null direction clears the suffix; an empty string still shows " - ".
        if (sdevice.getDirection() != null) {
            tvDirection.setText(" - " + sdevice.getDirection());
        } else {
            tvDirection.setText("");
        }

        handleUnknownStatus();
    }

	@Override
	public void updateWidget() {
        DevWind sdevice = (DevWind) mDevice;
        Double val = sdevice.getValue();
        Double prev = sdevice.getPrevValue();

        ViewSwitcher iconswitcher = (ViewSwitcher) findViewById(R.ViewIds.iconswitcher);
        // The trend needs both readings. showNext moves away from icon_down when the value rises,
        // and showPrevious moves back to it when the value falls. Example: prev 4.0, val 5.5 while
        // down is shown, so it switches. If the icon already matches the direction, it only stays
        // visible.
        if (iconswitcher != null && val != null && prev != null) {
            ImageView icon_down = (ImageView) findViewById(R.ViewIds.icon_down);

            if (iconswitcher.getCurrentView() == icon_down && val > prev) {
                iconswitcher.setVisibility(View.VISIBLE);
                iconswitcher.showNext();
            } else if (iconswitcher.getCurrentView() != icon_down && val < prev) {
                iconswitcher.setVisibility(View.VISIBLE);
                iconswitcher.showPrevious();
            } else if (val.doubleValue() == prev.doubleValue()) {
                iconswitcher.setVisibility(View.INVISIBLE);
            } else {
                iconswitcher.setVisibility(View.VISIBLE);
            }
        }

        if (val == null) {
            // Setting text through the switcher swaps to its other child with the fade animations.
            valueSwitcher.setText("N/A");
        } else {
            valueSwitcher.setText(String.format("%.1f", val) + " " + sdevice.getUnit(Unit.DATA_TYPE_WIND).getValue());
        }

        TextView tvDirection = (TextView) findViewById(R.ViewIds.wind_direction);
        if (sdevice.getDirection() != null) {
            tvDirection.setText(" - " + sdevice.getDirection());
        } else {
            tvDirection.setText("");
        }

        updateUIElements();
        handleUnknownStatus();
	}

    @Override
    public void changeIcons(int alreadyResolvedIcon) {
        // Maps the resolved icon to its list-size resource, variant 0.
        int computedIcon = IHMain.listIcon(alreadyResolvedIcon, 0);
        ImageView icon1 = (ImageView) findViewById(R.ViewIds.device_icon);
        icon1.setImageResource(computedIcon);
    }

    @Override
    public void changeIcons(String absoluteFileLink) {
        ImageView icon1 = (ImageView) findViewById(R.ViewIds.device_icon);
        // A width of 0 keeps the aspect ratio while Picasso scales the image to the row height.
        Picasso.with(getContext()).load(absoluteFileLink).resize(0, computeHeight()).into(icon1);
    }

    @Override
    public void changeIcons(Bitmap bitmap, int bitmapIndex) {
        // Only index 0 is applied, because the row has a single device icon.
        if (bitmapIndex == 0) {
            ImageView icon = (ImageView) findViewById(R.ViewIds.device_icon);
            icon.setImageBitmap(bitmap);
        }
    }
}
