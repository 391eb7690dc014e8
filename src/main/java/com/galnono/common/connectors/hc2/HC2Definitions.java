package com.galnono.common.connectors.hc2;

import java.util.ArrayList;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Devices, rooms, scenes and the connected user of a Home Center 2, gathered by the connector and
 * cached as JSON (jsonContent) in its preferences.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HC2Definitions {
    public ArrayList<HC2Device> devices;
    public ArrayList<HC2Room> rooms;
    public ArrayList<HC2Scene> scenes;
    public HC2User user;
    public String jsonContent;
}
