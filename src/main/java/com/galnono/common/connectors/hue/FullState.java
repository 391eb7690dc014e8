package com.galnono.common.connectors.hue;

import java.util.Map;

/**
 * Data structure for bridge state. 
 */
public class FullState {
    
    /** JSON full content. */
    public String jsonContent;
    
    /** Lights dictionary. */
    public Map<String, HUELight> lights;
    
    /** Scenes dictionary. */
    public Map<String, HUEScene> scenes;
    
    /** Sensors dictionary. */
    public Map<String, HUESensor> sensors;

}
