package com.galnono.common.connectors.hc2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of /api/settings/info. authError is set by the connection test when the box refuses the
 * credentials.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HC2SettingInfo {
    public String serialNumber;
    public String softVersion;
    public boolean authError;
}
