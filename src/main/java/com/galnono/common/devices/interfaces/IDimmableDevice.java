package com.galnono.common.devices.interfaces;

/**
 * Device with a dim level.
 */
public interface IDimmableDevice {

    /**
     * @return Current dim level, or null if unknown.
     */
    Integer getDimValue();

    /**
     * @return Step between two dim levels.
     */
    double getStepValue();

    /**
     * @return True if the on/off status follows the dim level.
     */
    boolean isLinkDimToStatus();

    /**
     * Send a dim level to the box.
     * @param dimValue Dim level to send.
     * @return True if action was successful, false if an error occurred.
     */
    boolean sendDimlevelToBox(Integer dimValue);

    /**
     * Set dim level (from connector).
     * @param dimValue New dim level.
     */
    void setDimValue(Integer dimValue);

    /**
     * Set dim level.
     * @param dimValue New dim level.
     * @param otherStatusInfluence True to update the on/off status too.
     */
    void setDimValue(Integer dimValue, boolean otherStatusInfluence);

    /**
     * Set dim level from UI and send it to the box.
     * @param dimValue New dim level.
     */
    void setDimValueFromUI(Integer dimValue);

    /**
     * @param linkDimToStatus True if the on/off status follows the dim level.
     */
    void setLinkDimToStatus(boolean linkDimToStatus);

    /**
     * @param stepValue Step between two dim levels.
     */
    void setStepValue(double stepValue);
}
