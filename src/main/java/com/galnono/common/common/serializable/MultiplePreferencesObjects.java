package com.galnono.common.common.serializable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An exported configuration: the preferences of each part ("DEFAULT", "DASH" or a connector id)
 * and the exported folders, each {name, files: file name to base64 content}.
 */
public class MultiplePreferencesObjects {
    public Map<String, PreferencesObjects> prefsArray = new LinkedHashMap<String, PreferencesObjects>();
    public List<Map<String, Object>> dirsArray = new ArrayList<Map<String, Object>>();
}
