package com.galnono.common.connectors.interfaces;

import com.galnono.common.devices.DevKarotz;

/**
 * Interface to implement to make a Karotz device speak.
 */
public interface IKarotzSpeechHandler extends IHConnectorInterface {

    /**
     * Say a text.
     * @param dev Karotz device.
     * @param text Text to say.
     */
    void karotzSay(DevKarotz dev, String text);
}
