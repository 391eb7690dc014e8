/*
 * Light card-style theme. It supplies light card selector drawables, a light grey background, dark
 * grey text, a bright divider, the light app style and an inverted flag of true. getTypeface is
 * not overridden, so ThemeBase's condensed typeface is used.
 */
package com.galnono.common.common;

import android.content.Context;
import android.graphics.Color;

import com.galnono.common.R;

public class LightCardTheme extends ThemeBase {

    public LightCardTheme(Context context) {
        super(context);
    }

    @Override
    public int getRedBackgroundRes() {
        return R.drawable.card_selector_redbg;
    }

    @Override
    public int getBorderRes(boolean hasBorder) {
        // hasBorder is ignored here, and the same card selector is always returned.
        return R.drawable.card_selector;
    }

    @Override
    public int getBlueBackgroundRes() {
        return R.drawable.card_selector_bluebg;
    }

    @Override
    public int getBorderRadius() {
        // Zero replaces the pixel radius that ThemeBase reads from resources.
        return 0;
    }

    @Override
    public boolean isLightTheme() {
        return true;
    }

    @Override
    public boolean isCardStyle() {
        // Returning true also turns off the inherited hasPlaceholderText.
        return true;
    }

    @Override
    public int getBackgroundColor() {
        return Color.parseColor("#EEEEEE");
    }

    @Override
    public int getThemeRes() {
        return R.style.IHAppTheme_Light;
    }

    @Override
    public int getTextColor() {
        return Color.parseColor("#404040");
    }

    @Override
    public int getDividerRes() {
        return android.R.drawable.divider_horizontal_bright;
    }

    @Override
    public boolean isInverted() { return true; }
}
