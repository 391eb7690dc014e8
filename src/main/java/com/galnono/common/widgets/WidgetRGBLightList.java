/*
 * List row for an RGB light built on the switch row: updateWidget lets the parent refresh, then
 * flips the dim icon switcher to match the on state and draws a color indicator character in the
 * light's color on both the on and off icons. The two changeIcons variants set those icon views'
 * backgrounds, from a built-in icon index or a loaded image, and square them to the row height.
 * Tapping the row opens RGBLightDialog for the device.
 */
package com.galnono.common.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Picasso;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.BgTextView;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevRGBLight;

public class WidgetRGBLightList extends WidgetSwitchList {

    public WidgetRGBLightList(Context context) {
        super(context);
    }

    public WidgetRGBLightList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void changeIcons(int iconIdx) {
        TextView onIcon = (TextView) findViewById(ViewIds.color_value_on);
        TextView offIcon = (TextView) findViewById(ViewIds.color_value_off);

        // Both icon views must exist; layouts without them are left unchanged.
        if ((onIcon == null) || (offIcon == null)) return;

        onIcon.setBackgroundResource(IHMain.listIcon(iconIdx, 1));
        offIcon.setBackgroundResource(IHMain.listIcon(iconIdx, 0));

        int h = computeHeight();

        // Size changes only when the height is known and differs from the current one; both icons
        // become h by h squares.
        if (h > 0 && (onIcon.getLayoutParams().height != h || offIcon.getLayoutParams().height != h)) {
            onIcon.getLayoutParams().height = h;
            onIcon.getLayoutParams().width = h;
            onIcon.requestLayout();
            offIcon.getLayoutParams().height = h;
            offIcon.getLayoutParams().width = h;
            offIcon.requestLayout();
        }
    }

    @Override
    public void changeIcons(String resId) {
        BgTextView onIcon = (BgTextView) findViewById(ViewIds.color_value_on);
        BgTextView offIcon = (BgTextView) findViewById(ViewIds.color_value_off);

        if ((onIcon == null) || (offIcon == null)) return;

        int h = computeHeight();

        // Width 0 lets Picasso scale the image to height h while keeping its aspect ratio.
        Picasso.with(getContext()).load(resId).resize(0, h).into(onIcon);
        Picasso.with(getContext()).load(resId).resize(0, h).into(offIcon);

        if (h > 0 && (onIcon.getLayoutParams().height != h || offIcon.getLayoutParams().height != h)) {
            onIcon.getLayoutParams().height = h;
            onIcon.getLayoutParams().width = h;
            onIcon.requestLayout();
            offIcon.getLayoutParams().height = h;
            offIcon.getLayoutParams().width = h;
            offIcon.requestLayout();
        }
    }

    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_DIMMER.list;
    }

    @Override
    public void onItemClick(IHDevActivity activity) {
        DevRGBLight d = (DevRGBLight) mDevice;
        (new RGBLightDialog(activity, d)).show();
    }

    @Override
    @SuppressLint("CutPasteId")
    public void updateWidget() {
        super.updateWidget();

        DevRGBLight d = (DevRGBLight) mDevice;

        ViewSwitcher dimswitch = (ViewSwitcher) findViewById(ViewIds.iconswitcherdim);
        // Equivalent to valueToUse XOR hasInvertedIcon(): e.g. on with a normal icon gives true
        // and child 1, on with an inverted icon gives false and child 0.
        boolean expectedOn = valueToUse ? !hasInvertedIcon() : hasInvertedIcon();
        // The switcher is changed only when its displayed child disagrees with the expected state.
        if (dimswitch != null && (dimswitch.getDisplayedChild() == 0 && expectedOn || dimswitch.getDisplayedChild() == 1 && !expectedOn))
            dimswitch.setDisplayedChild(expectedOn ? 1 : 0);

        Integer mColor = d.getColor();
        Integer mColorDrawn;
        String text;

        // With no known color the text is empty, so the -1 carried through the masking below,
        // which gives opaque white 0xFFFFFFFF, draws nothing visible.
        if (mColor == null) {
            text = "";
            mColorDrawn = -1;
        } else {
            text = getContext().getString(StringIds.color_indicator_character);
            mColorDrawn = mColor;
        }
        // Alpha is forced to 0xFF so a stored white or alpha byte does not make the indicator
        // transparent, e.g. 0x00FF0000 is drawn as 0xFFFF0000.
        mColorDrawn &= 0xFFFFFF;
        mColorDrawn |= 0xFF << 24;

        TextView onicon = (TextView) findViewById(ViewIds.color_value_on);
        onicon.setText(text);
        onicon.setTextColor(mColorDrawn);

        TextView officon = (TextView) findViewById(ViewIds.color_value_off);
        officon.setText(text);
        officon.setTextColor(mColorDrawn);
    }
}
