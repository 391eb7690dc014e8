package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevPlayer;

/**
 * Interface to implement to handle media player commands from the UI.
 */
public interface IPlayerHandler extends IHConnectorInterface {

    /**
     * Send a player action.
     * @param dev Player device.
     * @param action Action name (e.g. "Play", "Pause", "Mute").
     * @return True if action was successful, false if an error occurred.
     */
    boolean setPlayerAction(DevPlayer dev, String action);

    /**
     * Set playing progress.
     * @param dev Player device.
     * @param value New progress value.
     * @return True if action was successful, false if an error occurred.
     */
    boolean setPlayerProgressSliderValue(DevPlayer dev, Double value);

    /**
     * Set volume.
     * @param dev Player device.
     * @param value New volume value.
     * @return True if action was successful, false if an error occurred.
     */
    boolean setPlayerVolumeSliderValue(DevPlayer dev, Double value);
}
