package com.galnono.common.connectors.hc2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Scene of /api/scenes; roomID 0 means no room.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HC2Scene {
    public int id;
    public String name;
    public int roomID;
    public boolean enabled;
    public boolean visible;
}
