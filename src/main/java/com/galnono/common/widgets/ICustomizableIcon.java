package com.galnono.common.widgets;

import android.net.Uri;

/**
 * Dashboard widget whose icon can be customized.
 */
public interface ICustomizableIcon {

    /**
     * Show the default icons.
     */
    void changeIconDefault();

    /**
     * Show a built-in icon set.
     * @param iconIdx Index of the icon set.
     */
    void changeIcons(int iconIdx);

    /**
     * Show a custom icon for one state.
     * @param iconUri URI of the icon image.
     * @param state Index of the icon state to change.
     */
    void changeIcons(Uri iconUri, int state);
}
