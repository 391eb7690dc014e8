/*
 * List row for a counter device that shows its name, a fading value text and an up/down trend
 * icon, and opens a counter dialog when clicked. onFinishInflate wires the TextSwitcher, using
 * this class as its view factory, and the fade animations; setupWidget then fills in the name,
 * hides the trend icon and runs updateWidget. updateWidget shows the current reading, else the
 * total, else "N/A", and flips the trend icon by comparing the current and previous readings.
 * Icons can be set from a resource index, a bitmap or a URI.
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
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevCounter;
import com.galnono.common.devices.Unit;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

/**
 * A list widget for generic counter
 */
public class WidgetCounterList extends AWidgetSensor implements ViewSwitcher.ViewFactory {
    /**
     * Value switcher found in onFinishInflate; updateWidget writes to it, so inflation must finish
     * before any update.
     */
    TextSwitcher ts = null;

    /** Constructors */
    public WidgetCounterList(Context context) {
        super(context);
    }
    public WidgetCounterList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Events handling */
    @Override
    public void changeIcons(int idRsc) {
        ImageView ico = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
        // The index is passed through IHMain.listIcon before being used as a drawable resource.
        ico.setImageResource(IHMain.listIcon(idRsc, 0));
    }
    @Override
    public void changeIcons(Bitmap bitmap, int preserve) {
        // A non-zero preserve leaves the current icon untouched.
        if (preserve == 0) {
            ImageView ico = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
            ico.setImageBitmap(bitmap);
        }
    }
    @Override
    public void changeIcons(String uri) {
        ImageView ico = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
        // Picasso scales the image to computeHeight(); a width of 0 lets it keep the aspect ratio.
        Picasso.with(getContext()).load(uri).resize(0,computeHeight()).into(ico);
    }
    @Override
    protected int getDefaultIconIdx() {
        Integer defaultIcon = ((DevCounter)mDevice).getDefaultDeviceIcon();
        // A negative value falls back to the generic device list icon; zero or more is mapped
        // through IHUtils.findDefaultIconKey.
        if (defaultIcon >= 0) {
            return IHUtils.findDefaultIconKey(defaultIcon);
        } else {
            return mIHm.mCurIcons.DEV_GENERIC.list;
        }
    }
    @Override
    public View makeView() {
        // The TextSwitcher calls this after setFactory to build its two text children, each a
        // medium-text label centred vertically.
        TextView t = new TextView(getContext());
        t.setLayoutParams(new TextSwitcher.LayoutParams(TextSwitcher.LayoutParams.WRAP_CONTENT, TextSwitcher.LayoutParams.MATCH_PARENT));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        return t;
    }
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Setup animation for sensor value only
        ts = (TextSwitcher) findViewById(ResourceIds.ViewIds.sensor_value);
        // The factory must be set before any setText call, because the switcher has no text views
        // until then.
        ts.setFactory(this);
        Animation fadein = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation fadeout = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        ts.setInAnimation(fadein);
        ts.setOutAnimation(fadeout);
        ViewSwitcher iconswitcher = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);
        iconswitcher.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        iconswitcher.setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
    }
    @Override
    public void onItemClick(IHDevActivity activity) {
        DevCounter d = (DevCounter) mDevice;
        CounterDialog cntDialog = new CounterDialog(activity, d);
        cntDialog.show();
    }

    /** Setup within the activity */
    @Override
    public void setupWidget() {
        TextView nameTextView = (TextView) findViewById(ResourceIds.ViewIds.device_name);
        nameTextView.setText(mDevice.getName());
        ViewSwitcher iconswitcher = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);
        // The trend icon stays hidden until updateWidget sees both a current and a previous
        // reading that differ.
        iconswitcher.setVisibility(View.INVISIBLE);
        updateWidget();
    }
    @Override
    public void updateWidget() {
        DevCounter device = (DevCounter) mDevice;
        Double currentValue = device.getCurrent();
        Double previousValue = null;
        String valueStr = null;
        // Priority is the current value, then the total, then nothing.
        // intValue truncates, so 12.7 shows as "12".
        if (currentValue != null) {
            currentValue = device.getCurrent();
            previousValue = device.getPrevCurrent();
            valueStr = String.valueOf(currentValue.intValue()) + " " + device.getUnit(Unit.DATA_TYPE_CONSO_CURRENT).getValue();
        } else if (device.getTotal() != null) {
            valueStr = device.getTotal() + " " + device.getUnit(Unit.DATA_TYPE_CONSO_TOTAL).getValue();
        } else {
            // In this fallback the today value is read, but with no previous reading the trend
            // icon is not touched and the text shows "N/A".
            currentValue = device.getToday();
            valueStr = null;
        }

        ViewSwitcher iconswitcher = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);
        // previousValue is only set in the current-value branch, so the trend icon changes only
        // when a current reading exists and getPrevCurrent returns non-null.
        if (iconswitcher != null && currentValue != null && previousValue != null) {
            // Update icon
            ImageView icondown = (ImageView) findViewById(ResourceIds.ViewIds.icon_down);
            // With previous 10.0 and current 12.5 while icon_down is showing, the switcher moves
            // to the other icon. Equal values hide the switcher. A fall while icon_down is already
            // showing, or a rise while it is not, only makes the switcher visible.
            if (iconswitcher.getCurrentView() == icondown && currentValue > previousValue) {
                iconswitcher.setVisibility(View.VISIBLE);
                iconswitcher.showNext();
            } else if (iconswitcher.getCurrentView() != icondown && currentValue < previousValue) {
                iconswitcher.setVisibility(View.VISIBLE);
                iconswitcher.showPrevious();
            } else if (currentValue.doubleValue() == previousValue.doubleValue()) {
                iconswitcher.setVisibility(View.INVISIBLE);
            } else {
                iconswitcher.setVisibility(View.VISIBLE);
            }
        }

        if (valueStr == null) {
            ts.setText("N/A");
        } else {
            ts.setText(valueStr);
        }

        updateUIElements();
        // The shared UI refresh runs after the new text is in place and before the unknown-status
        // handling.
        handleUnknownStatus();
    }
}
