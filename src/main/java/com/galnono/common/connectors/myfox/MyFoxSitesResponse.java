/*
 * Jackson binds the status and a MyFoxSitesPayload holding the site items.
 */
package com.galnono.common.connectors.myfox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of /client/site/items.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MyFoxSitesResponse {
    public String status;
    public MyFoxSitesPayload payload;
}
