/*
 * List row for a rain gauge: setupWidget names the row, wires a fading TextSwitcher for the value
 * and then calls updateWidget. Each update shows the instant rain with two decimals and compares
 * it with the previous reading to turn a two-state trend icon switcher, hiding it when the value
 * is unchanged. The changeIcons variants set the single device icon from an index, a bitmap or a
 * loaded image.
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
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.Unit;

public class WidgetRainList extends AWidgetSensor implements ViewSwitcher.ViewFactory {
    /**
     * Created in setupWidget; updateWidget writes to it, so setupWidget must run first.
     */
    TextSwitcher ts = null;

    public WidgetRainList(Context context) {
        super(context);
    }

    public WidgetRainList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void changeIcons(int iconIdx) {
        ImageView icon = (ImageView) findViewById(ViewIds.device_icon);
        icon.setImageResource(IHMain.listIcon(iconIdx, 0));
    }

    @Override
    public void changeIcons(Bitmap imageBitmap, int type) {
        // Only type 0 applies here, as the row has a single icon.
        if (type == 0) {
            ImageView icon = (ImageView) findViewById(ViewIds.device_icon);
            icon.setImageBitmap(imageBitmap);
        }
    }

    @Override
    public void changeIcons(String resId) {
        ImageView icon = (ImageView) findViewById(ViewIds.device_icon);

        // Width 0 keeps the aspect ratio while scaling to the row height.
        Picasso.with(getContext()).load(resId).resize(0, computeHeight()).into(icon);
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_RAIN.list;
    }

    /**
     * Called by the TextSwitcher to create its child views, so every value shares this vertically
     * centred medium text style.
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
    public void setupWidget() {
        TextView nametv = (TextView) findViewById(ViewIds.device_name);
        nametv.setText(mDevice.getName());

        ts = (TextSwitcher) findViewById(ViewIds.rain_value);
        // The factory must be set before the first setText, which updateWidget below performs.
        ts.setFactory(this);

        Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);

        ts.setInAnimation(in);
        ts.setOutAnimation(out);

        updateWidget();
    }

    @Override
    public void updateWidget() {
        DevRain dr = (DevRain) mDevice;

        Double rn = dr.getInstantRain();
        // The previous reading drives the trend icon below.
        Double rp = dr.getPrevInstantRain();

        if (rn == null) {
            ts.setText("N/A");
        } else {
            ts.setText(String.format("%.2f", rn) + " " + dr.getUnit(Unit.DATA_TYPE_RAIN).getValue());
        }

        // The trend is updated only when both readings exist; otherwise the switcher keeps its
        // last state.
        ViewSwitcher vs = (ViewSwitcher) findViewById(ViewIds.iconswitcher);
        if (vs != null && rp != null && rn != null) {
            ImageView idown = (ImageView) findViewById(ViewIds.icon_down);

            vs.setVisibility(View.VISIBLE);

            // E.g. previous 1.0 and now 2.5 while the down icon shows: move to the other icon;
            // previous 2.5 and now 1.0 with the other icon showing: go back to the down icon.
            if (vs.getCurrentView() == idown && rn > rp) {
                vs.showNext();
            } else if (vs.getCurrentView() != idown && rn < rp) {
                vs.showPrevious();
            } else if (rn.doubleValue() == rp.doubleValue()) {
                // Equal readings hide the icon; doubleValue() compares numbers, whereas == on two
                // Double objects compares references. The next update with both readings makes it
                // visible again.
                vs.setVisibility(View.INVISIBLE);
            }
        }

        updateUIElements();
        handleUnknownStatus();
    }
}
