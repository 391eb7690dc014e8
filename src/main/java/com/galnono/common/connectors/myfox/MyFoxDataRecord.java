package com.galnono.common.connectors.myfox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One history point. recordedAt is "yyyy-MM-dd'T'HH:mm:ss'Z'"; celsius is set for temperature
 * data and level for light data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MyFoxDataRecord {
    public String recordedAt;
    public Double celsius;
    public Integer level;
}
