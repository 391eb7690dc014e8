/* Stand-in for HoloColorPicker's ValueBar: sets the value (brightness) of the linked picker's colour. */
package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * Bar fraction is the picker's HSV value; ends run from black to the colour at full value.
 */
public class ValueBar extends ColorBar {

    public ValueBar(Context context) {
        super(context, null, 0);
    }

    public ValueBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public ValueBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    float getFraction(ColorPicker p) {
        return p.hsv[2];
    }

    @Override
    void setFraction(ColorPicker p, float fraction) {
        p.hsv[2] = fraction;
    }

    @Override
    int[] ends(ColorPicker p) {
        return new int[]{Color.BLACK, Color.HSVToColor(new float[]{p.hsv[0], p.hsv[1], 1f})};
    }
}
