package com.galnono.common.connectors.eedomus;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of json_panel_list.php: peripherals, rooms and controllers. jsonContent keeps the raw
 * answer so the connector can cache it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PanelListResponse {
    public List<EedomusPeriph> periphs;
    public List<EedomusRoom> rooms;
    public List<EedomusController> controllers;
    public String jsonContent;
}
