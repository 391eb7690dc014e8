/*
 * Shows a dimmer as a row in a list. Two text views hold both the on and off icons and the dim
 * percentage. A ViewSwitcher shows one of them, chosen from valueToUse and whether the icon set is
 * inverted. Icons can come from a resource index, a bitmap or a URL that Picasso loads, and each
 * source sizes the views to a square of computeHeight. A click on the row opens a DimmerDialog for
 * the device.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Picasso;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.BgTextView;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.IHUtils;

public class WidgetDimmerList extends WidgetSwitchList {
    public WidgetDimmerList(Context context) {
        super(context);
    }

    public WidgetDimmerList(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * The on view gets the state-1 list icon for index i and the off view gets the state-0 one.
     * Both are squared to computeHeight only when either height differs, which avoids extra layout
     * passes. A height of 0 or less leaves the sizes unchanged.
     */
    public void changeIcons(int i) {
        TextView textView = (TextView) findViewById(ResourceIds.ViewIds.dim_value_on);
        TextView textView2 = (TextView) findViewById(ResourceIds.ViewIds.dim_value_off);
        if (textView != null && textView2 != null) {
            textView.setBackgroundResource(IHMain.listIcon(i, 1));
            textView2.setBackgroundResource(IHMain.listIcon(i, 0));
            int computeHeight = computeHeight();
            if (computeHeight > 0) {
                if (!(textView.getLayoutParams().height == computeHeight && textView2.getLayoutParams().height == computeHeight)) {
                    textView.getLayoutParams().height = computeHeight;
                    textView.getLayoutParams().width = computeHeight;
                    textView.requestLayout();
                    textView2.getLayoutParams().height = computeHeight;
                    textView2.getLayoutParams().width = computeHeight;
                    textView2.requestLayout();
                }
            }
        }
    }

    /**
     * Bitmap state 0 goes to the off view and state 2 to the on view. Any other state is ignored,
     * with no resize and no background change.
     */
    public void changeIcons(Bitmap bitmap, int i) {
        TextView view;
        if (i == 0) {
            view = (TextView) findViewById(ResourceIds.ViewIds.dim_value_off);
        } else if (i == 2) {
            view = (TextView) findViewById(ResourceIds.ViewIds.dim_value_on);
        } else {
            view = null;
        }
        if (view != null) {
            int computeHeight = computeHeight();
            if (computeHeight > 0 && view.getLayoutParams().height != computeHeight) {
                view.getLayoutParams().height = computeHeight;
                view.getLayoutParams().width = computeHeight;
                view.requestLayout();
            }
            view.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        }
    }

    /**
     * resize(0, h) asks Picasso for the target height and keeps the image's aspect ratio. The same
     * URL is loaded into both the on and off views, so both states show one image.
     */
    public void changeIcons(String str) {
        BgTextView textView = (BgTextView) findViewById(ResourceIds.ViewIds.dim_value_on);
        BgTextView textView2 = (BgTextView) findViewById(ResourceIds.ViewIds.dim_value_off);
        if (textView != null && textView2 != null) {
            int computeHeight = computeHeight();
            Picasso.with(getContext()).load(str).resize(0, computeHeight).into(textView);
            Picasso.with(getContext()).load(str).resize(0, computeHeight).into(textView2);
            // The views are squared only when computeHeight is positive and at least one height is
            // out of date. This matches the rule used by the index-based overload.
            if (computeHeight > 0 && (textView.getLayoutParams().height != computeHeight || textView2.getLayoutParams().height != computeHeight)) {
                textView.getLayoutParams().height = computeHeight;
                textView.getLayoutParams().width = computeHeight;
                textView.requestLayout();
                textView2.getLayoutParams().height = computeHeight;
                textView2.getLayoutParams().width = computeHeight;
                textView2.requestLayout();
            }
        }
    }

    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_DIMMER.list;
    }

    public void onItemClick(IHDevActivity iHDevActivity) {
        // The cast assumes the bound device is a DevDimmer.
        new DimmerDialog(iHDevActivity, (DevDimmer) this.mDevice).show();
    }

    public void setupWidget() {
        super.setupWidget();
    }

    public void updateWidget() {
        super.updateWidget();
        DevDimmer devDimmer = (DevDimmer) this.mDevice;
        TextView textView = (TextView) findViewById(ResourceIds.ViewIds.elec_value);
        ViewSwitcher switcher = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcherdim);
        // Child 0 is shown when valueToUse equals hasInvertedIcon(), and child 1 when they differ.
        // For example, valueToUse true with a non-inverted set shows child 1. The switch happens
        // only when the child changes.
        if (switcher != null) {
            int i = 1;
            if (this.valueToUse ? hasInvertedIcon() : !hasInvertedIcon()) {
                i = 0;
            }
            if (switcher.getDisplayedChild() != i) {
                switcher.setDisplayedChild(i);
            }
        }
        // The level is shown as a whole percent, such as 45 giving "45%", or as "N/A" when the
        // device has no reading.
        Integer dimValue = devDimmer.getDimValue();
        String str = "N/A";
        if (dimValue != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(dimValue.intValue());
            sb.append("%");
            str = sb.toString();
        }
        // The same text goes into both views, so whichever child the switcher shows displays the
        // level. Unlike elec_value, these views are used without a null check, so the layout must
        // contain them.
        TextView textView2 = (TextView) findViewById(ResourceIds.ViewIds.dim_value_on);
        textView2.setText(str);
        TextView textView3 = (TextView) findViewById(ResourceIds.ViewIds.dim_value_off);
        textView3.setText(str);
        // The power text stays empty when the device reports no current power. Otherwise it is
        // formatted together with the device's energy unit.
        Double curPower = devDimmer.getCurPower();
        String str2 = "";
        if (curPower != null) {
            str2 = IHUtils.formatValueWithUnit(curPower, devDimmer.getEnergyUnit());
        }
        if (textView != null) {
            textView.setText(str2);
        }
    }
}
