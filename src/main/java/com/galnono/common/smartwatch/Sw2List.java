package com.galnono.common.smartwatch;

import java.util.ArrayList;

/**
 * A screen of the smartwatch: its name and the unique ids of the devices it shows.
 */
public class Sw2List {
    public String name;
    public ArrayList<String> devices = new ArrayList<String>();

    @Override
    public String toString() {
        return name;
    }
}
