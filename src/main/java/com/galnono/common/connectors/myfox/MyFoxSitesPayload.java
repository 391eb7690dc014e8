package com.galnono.common.connectors.myfox;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Payload of the site list. tokens and errormsg are not part of the answer: the discovery fills
 * them for the configuration wizard.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MyFoxSitesPayload {
    public List<MyFoxSite> items;
    public AuthTokens tokens;
    public String errormsg;
}
