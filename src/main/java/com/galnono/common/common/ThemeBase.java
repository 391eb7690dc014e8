/*
 * Default theme: dark, rounded and not card-style. It supplies resource IDs, colours and a
 * typeface that the subclasses override one getter at a time.
 */
package com.galnono.common.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;

import com.galnono.common.R;

public class ThemeBase {
    private int borderRadius = 0;
    private Typeface typeface = null;

    public ThemeBase(Context context) {
        Resources r = context.getResources();
        // The radius is converted to pixels once at construction, which is why a Context is
        // needed.
        borderRadius = r.getDimensionPixelSize(R.dimen.dash_roundborder_radius);
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    }

    public int getRedBackgroundRes() {
        return R.drawable.round_border_redbg;
    }

    public int getBorderRes(boolean hasBorder) {
        return R.drawable.round_border;
    }

    public int getBlueBackgroundRes() {
        return R.drawable.round_border_bluebg;
    }

    public int getBorderRadius() {
        return borderRadius;
    }

    public boolean isLightTheme() {
        return false;
    }

    public boolean isCardStyle() {
        return false;
    }

    public int getBackgroundColor() {
        // 0x000000 has zero alpha, so this is fully transparent, unlike the opaque colours that
        // the card themes return.
        return 0x000000;
    }

    public int getThemeRes() {
        return R.style.IHAppTheme;
    }

    public int getTextColor() {
        return Color.parseColor("#FFFFFF");
    }

    public int getDividerRes() {
        return android.R.drawable.divider_horizontal_dark;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public boolean isInverted() { return false; }

    /** Empty dashboard places show a "+" hint on themes without cards. */
    public boolean hasPlaceholderText() {
        // Follows isCardStyle, so subclasses that return true there disable the hint without
        // overriding this method.
        return !isCardStyle();
    }

}
