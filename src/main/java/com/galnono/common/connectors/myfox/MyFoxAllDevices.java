package com.galnono.common.connectors.myfox;

import java.util.List;

/**
 * Every item list of a site, gathered by the connector and cached as JSON in its preferences.
 */
public class MyFoxAllDevices {
    public List<MyFoxSocket> sockets;
    public List<MyFoxHeater> heaters;
    public List<MyFoxHeater> heatersthermo;
    public List<MyFoxShutter> shutters;
    public List<MyFoxElectricGroup> egroups;
    public List<MyFoxShutterGroup> sgroups;
    public List<MyFoxScene> scenes;
    public List<MyFoxCamera> cameras;
    public List<MyFoxTemperatureSensor> temperaturesensors;
    public List<MyFoxLight> lightsensors;
    public List<MyFoxOther> othersensors;
    public List<MyFoxState> statesensors;
    public List<MyFoxGate> gates;
}
