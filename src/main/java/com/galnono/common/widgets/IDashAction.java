package com.galnono.common.widgets;

/**
 * Widget action run once the user has confirmed it (if confirmation is asked).
 */
public interface IDashAction {

    /**
     * Run the action.
     */
    void performAction();

    /**
     * Called instead of performAction when the user cancels.
     */
    void cancelAction();
}
