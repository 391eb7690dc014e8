package com.galnono.common.connectors.myfox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * OAuth2 token answer. expires_in is in seconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthTokens {
    public String access_token;
    public String refresh_token;
    public long expires_in;
}
