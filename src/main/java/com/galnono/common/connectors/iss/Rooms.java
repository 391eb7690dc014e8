/*
 * Jackson fills the rooms array from the answer and ignores other properties.
 */
package com.galnono.common.connectors.iss;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of /rooms: {"rooms":[...]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Rooms {
    public Room[] rooms;
}
