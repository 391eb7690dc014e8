package com.galnono.common.connectors.myfox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of an action call; status is "OK" on success.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MyFoxResponse {
    public String status;
}
