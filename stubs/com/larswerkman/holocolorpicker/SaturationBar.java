/* Stand-in for HoloColorPicker's SaturationBar: sets the saturation of the linked picker's colour. */
package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * Bar fraction is the picker's saturation; ends are grey and fully saturated at current hue and
 * value.
 */
public class SaturationBar extends ColorBar {

    public SaturationBar(Context context) {
        super(context, null, 0);
    }

    public SaturationBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public SaturationBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isUserDragging() {
        return dragging;
    }

    @Override
    float getFraction(ColorPicker p) {
        return p.hsv[1];
    }

    @Override
    void setFraction(ColorPicker p, float fraction) {
        p.hsv[1] = fraction;
    }

    @Override
    int[] ends(ColorPicker p) {
        return new int[]{Color.HSVToColor(new float[]{p.hsv[0], 0f, p.hsv[2]}),
                Color.HSVToColor(new float[]{p.hsv[0], 1f, p.hsv[2]})};
    }
}
