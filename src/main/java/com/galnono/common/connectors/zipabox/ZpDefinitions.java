/*
 * Holds definitions of rooms, thermostats, cameras, scenes and endpoint clusters, plus a list of
 * attribute values and a JSON content string. The light, meter and sensor setters write each map
 * key into its endpoint's id before storing the map, so every endpoint knows its own id.
 */
package com.galnono.common.connectors.zipabox;

import java.util.List;
import java.util.Map;

public class ZpDefinitions {
	public Map<String, RoomRest> rooms;
	
	public Map<String, ThermostatRest> thermostats;
	
	public Map<String, CameraRest> cameras;

	public Map<String, SceneRest> scenes;
	
	public Map<String, ClusterEndpointRest> lights;
	
	public List<ZpLastValueNew> allAttributes;
	
	public Map<String, ClusterEndpointRest> meters;
	
	public Map<String, ClusterEndpointRest> sensors;
	
	public String jsonContent;

	private void setClustersId(Map<String, ClusterEndpointRest> clusters) {
		// The map must not be null. Each value is changed in place, so key "12" gives that
		// endpoint the id "12".
		for (String id : clusters.keySet()) {
			clusters.get(id).id = id;
		}
	}

    public void setLights(Map<String, ClusterEndpointRest> lights) {
        setClustersId(lights);
        this.lights = lights;
    }

    public void setMeters(Map<String, ClusterEndpointRest> meters) {
        setClustersId(meters);
        this.meters = meters;
    }

    public void setSensors(Map<String, ClusterEndpointRest> sensors) {
        setClustersId(sensors);
        this.sensors = sensors;
    }
}
