/*
 * Holds the token fields of an OAuth2 response, with every field kept as a string.
 */
package com.galnono.common.connectors.oauth2;

public class OAuthTokens {
  public String access_token;
  public String refresh_token;
  public String token_type;
  public String expires_in;
  public String restricted_access_token;
  public String restricted_refresh_token;
}
