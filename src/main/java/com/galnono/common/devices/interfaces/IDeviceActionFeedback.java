package com.galnono.common.devices.interfaces;

/**
 * Callback receiving the result of an action sent to a box.
 */
public interface IDeviceActionFeedback {

    /**
     * Called when the action is done.
     * @param success True if action was successful, false if an error occurred.
     * @param jobId Job id or error message given by the box, or null.
     */
    void deviceActionFeedback(boolean success, String jobId);
}
