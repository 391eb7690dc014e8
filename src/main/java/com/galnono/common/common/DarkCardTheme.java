/*
 * Dark card-style theme that overrides nearly all of ThemeBase's getters. It supplies dark card
 * selector drawables, a zero border radius, a near-black background, white text, a dark divider
 * and its own condensed typeface. It leaves hasPlaceholderText inherited, so that method returns
 * false here because isCardStyle is true.
 */
package com.galnono.common.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.galnono.common.R;

public class DarkCardTheme extends ThemeBase {

    /**
     * Held here because ThemeBase's typeface field is private. getTypeface below returns this one
     * instead.
     */
    private Typeface darkTypeface = null;

    public DarkCardTheme(Context context) {
        super(context);
        darkTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    }

    @Override
    public int getRedBackgroundRes() {
        return R.drawable.dark2_card_selector_redbg;
    }

    @Override
    public int getBorderRes(boolean hasBorder) {
        // hasBorder is ignored, so bordered and borderless cards share one selector.
        return R.drawable.dark2_card_selector;
    }

    @Override
    public int getBlueBackgroundRes() {
        return R.drawable.dark2_card_selector_bluebg;
    }

    @Override
    public int getBorderRadius() {
        // Zero replaces the pixel radius that the ThemeBase constructor reads from resources.
        return 0;
    }

    @Override
    public boolean isLightTheme() {
        return false;
    }

    @Override
    public boolean isCardStyle() {
        // Returning true also makes the inherited hasPlaceholderText return false.
        return true;
    }

    @Override
    public int getBackgroundColor() {
        return Color.parseColor("#161616");
    }

    @Override
    public int getThemeRes() {
        return R.style.IHAppTheme;
    }

    @Override
    public int getTextColor() {
        return Color.parseColor("#FFFFFF");
    }

    @Override
    public int getDividerRes() {
        return android.R.drawable.divider_horizontal_dark;
    }

    @Override
    public Typeface getTypeface() {
        return darkTypeface;
    }

    @Override
    public boolean isInverted() { return false; }
}
