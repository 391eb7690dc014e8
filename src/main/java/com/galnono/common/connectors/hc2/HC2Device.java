/*
 * Holds one device's identity, room, state flags, properties and actions as public fields.
 * hasAction checks the action map, and toString prints every field.
 */
package com.galnono.common.connectors.hc2;

/**
 * Fibaro Home Center 2 device.
 */
public class HC2Device {
    public int id;
    public int roomID;
    public String name;
    public String type;
    public String baseType;
    public boolean enabled;
    public boolean visible;
    public HC2Properties properties;
    public HC2Actions actions;

    public boolean hasAction(String actionName) {
        // A null actions map answers false rather than throwing. Otherwise the lookup is an
        // exact-key containsKey on the actions.
        return actions != null && actions.containsKey(actionName);
    }

    @Override
    public String toString() {
        return "HC2Device{" +
                "id=" + id +
                ", roomID=" + roomID +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", baseType='" + baseType + '\'' +
                ", enabled=" + enabled +
                ", visible=" + visible +
                ", properties=" + properties +
                ", actions=" + actions +
                '}';
    }
}
