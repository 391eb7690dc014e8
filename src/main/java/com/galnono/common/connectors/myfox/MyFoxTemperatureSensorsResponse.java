/*
 * Jackson binds status and payload.items, each a MyFoxTemperatureSensor whose lastTemperature
 * stays null when missing.
 */
package com.galnono.common.connectors.myfox;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of /site/{siteId}/device/data/temperature/items: {"status":"OK","payload":{"items":[...]}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MyFoxTemperatureSensorsResponse {
    public String status;
    public Payload payload;

    /**
     * This annotation is needed again because nested classes do not inherit it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Payload {
        public List<MyFoxTemperatureSensor> items;
    }
}
