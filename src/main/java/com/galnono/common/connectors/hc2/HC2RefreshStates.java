package com.galnono.common.connectors.hc2;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of /api/refreshStates?last=N: the devices changed since N, the new timestamp, and the N
 * of the next call.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HC2RefreshStates {
    public long timestamp;
    public int last;
    public List<HC2Status> changes;
}
