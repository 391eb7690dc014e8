/*
 * Rounded theme that swaps in borderless red and blue backgrounds and lets the caller choose a
 * bordered or borderless outline. Every other getter comes from ThemeBase.
 */
package com.galnono.common.common;

import android.content.Context;

import com.galnono.common.R;

public class NoBorderTheme extends ThemeBase {
    public NoBorderTheme(Context context) {
        super(context);
    }

    @Override
    public int getRedBackgroundRes() {
        return R.drawable.round_border_redbg_noborder;
    }

    @Override
    public int getBorderRes(boolean hasBorder) {
        // true yields the same bordered drawable as ThemeBase, and false yields the borderless
        // variant.
        if (hasBorder) {
            return R.drawable.round_border;
        } else {
            return R.drawable.round_border_noborder;
        }
    }

    @Override
    public int getBlueBackgroundRes() {
        return R.drawable.round_border_bluebg_noborder;
    }
}
