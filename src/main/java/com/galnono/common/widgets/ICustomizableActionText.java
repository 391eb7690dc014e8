package com.galnono.common.widgets;

/**
 * Dashboard widget whose action label can be customized.
 */
public interface ICustomizableActionText {

    /**
     * Show a custom action label.
     * @param text Label to show.
     */
    void changeActionText(String text);

    /**
     * Show the default action label.
     */
    void changeActionTextDefault();
}
