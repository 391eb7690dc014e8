package com.galnono.common.connectors.myfox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Common base of the items listed by the API (devices, groups, scenarios).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MyFoxItem {
    public String label;
}
