package com.galnono.common.connectors.eedomus;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of json/controller_select.php: the box serial and its LAN address.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EedomusDiscovered {
    public String serial;
    public String local_ip;
}
