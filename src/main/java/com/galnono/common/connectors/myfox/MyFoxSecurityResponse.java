package com.galnono.common.connectors.myfox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of /site/{siteId}/security; statusLabel is the current alarm level.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MyFoxSecurityResponse {
    public String status;
    public Payload payload;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Payload {
        public String statusLabel;
    }
}
