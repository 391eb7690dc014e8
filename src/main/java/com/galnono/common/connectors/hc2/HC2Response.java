package com.galnono.common.connectors.hc2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of a device action, {"result":{"result":1}} on success.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HC2Response {
    public Result result;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Result {
        public int result;
    }
}
