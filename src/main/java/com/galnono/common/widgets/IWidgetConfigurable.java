package com.galnono.common.widgets;

/**
 * Dashboard widget with a configuration screen.
 */
public interface IWidgetConfigurable {

    /**
     * Open the configuration screen of the widget.
     */
    void configure();
}
