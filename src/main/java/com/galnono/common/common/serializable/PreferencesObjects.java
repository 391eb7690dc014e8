/*
 * Holds one exported preferences file, its values split by type into maps from preference key to
 * value; every map starts empty.
 */
package com.galnono.common.common.serializable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One exported preferences file: its values by type (preference key to value).
 */
public class PreferencesObjects {
    public Map<String, String> strArray = new HashMap<String, String>();
    public Map<String, Integer> intArray = new HashMap<String, Integer>();
    public Map<String, Long> longArray = new HashMap<String, Long>();
    public Map<String, Float> floatArray = new HashMap<String, Float>();
    public Map<String, Boolean> boolArray = new HashMap<String, Boolean>();
    /**
     * String sets are held as lists, so their order is whatever order they were added in.
     */
    public Map<String, List<String>> setArray = new HashMap<String, List<String>>();
}
