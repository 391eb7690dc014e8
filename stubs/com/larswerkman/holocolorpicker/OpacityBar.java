/* Stand-in for HoloColorPicker's OpacityBar: sets the alpha of the linked picker's colour. */
package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * Bar fraction sets the picker's alpha (0.5 gives 128), shading from transparent to the opaque
 * colour.
 */
public class OpacityBar extends ColorBar {

    public OpacityBar(Context context) {
        super(context, null, 0);
    }

    public OpacityBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public OpacityBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    float getFraction(ColorPicker p) {
        return p.alpha / 255f;
    }

    @Override
    void setFraction(ColorPicker p, float fraction) {
        p.alpha = Math.round(fraction * 255f);
    }

    @Override
    int[] ends(ColorPicker p) {
        int opaque = Color.HSVToColor(p.hsv);
        return new int[]{opaque & 0x00FFFFFF, opaque};
    }
}
