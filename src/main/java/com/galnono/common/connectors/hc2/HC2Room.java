/*
 * Jackson target for one room entry; unknown fields are ignored.
 */
package com.galnono.common.connectors.hc2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Room of /api/rooms.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HC2Room {
    public int id;
    public String name;
}
