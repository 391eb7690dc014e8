package com.galnono.common.widgets;

/**
 * Common interface of list widgets and dashboard widgets.
 */
public interface IBaseWidget {

    /**
     * Build the widget views once its device or definition is set.
     */
    void setupWidget();

    /**
     * Refresh the widget views from the current device values.
     */
    void updateWidget();
}
