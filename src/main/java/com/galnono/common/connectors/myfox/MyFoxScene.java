package com.galnono.common.connectors.myfox;

/**
 * A scenario. typeLabel is "onDemand", "scheduled", "onEvent" or "simulation"; enabled is
 * only meaningful for the last three.
 */
public class MyFoxScene extends MyFoxItem {
    public String scenarioId;
    public String typeLabel;
    public Boolean enabled;
}
