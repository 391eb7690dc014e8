package com.galnono.common;

/**
 * Profile of a configuration prepared by an installer (stored as JSON); shown by its name.
 */
public class DeviceProfile {

    private String name;

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name != null ? name : "";
    }
}
