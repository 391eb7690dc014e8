package com.galnono.common.connectors.hc2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * User of /api/users; useOptionalArmPin tells whether arming asks for a PIN.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HC2User {
    public String name;
    public boolean useOptionalArmPin;
}
