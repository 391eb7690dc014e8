/*
 * Jackson binds a room's id and name and ignores other properties.
 */
package com.galnono.common.connectors.iss;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A room of /rooms.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Room {
    public String id;
    public String name;
}
