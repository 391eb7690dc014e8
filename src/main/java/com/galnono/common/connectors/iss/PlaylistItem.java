/*
 * Jackson binds one playlist choice from the Choices array, with all five fields as strings, and
 * skips unknown properties.
 */
package com.galnono.common.connectors.iss;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One choice of a playlist device.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaylistItem {
    public String id;
    public String name;
    public String subtitle;
    public String duration;
    public String icon;
}
