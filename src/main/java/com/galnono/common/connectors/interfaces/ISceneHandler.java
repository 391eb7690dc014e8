package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevScene;

/**
 * Interface to implement to launch scenes from the UI.
 */
public interface ISceneHandler extends IHConnectorInterface {

    /**
     * Launch a scene.
     * @param dev Scene to launch.
     * @return True if action was successful, false if an error occurred.
     */
    boolean launchScene(DevScene dev);
}
