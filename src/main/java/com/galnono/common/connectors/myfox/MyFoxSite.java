package com.galnono.common.connectors.myfox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One site of the account; also stored as JSON in the connector preferences.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MyFoxSite {
    public String siteId;
    public String label;
}
