package com.dalbevio.generic.requests;

import android.content.Context;

import com.dalbevio.android.oauth2.WebApiRequest;

/**
 * OAuth2 authorization request (authorization code flow) for any provider; its encoded URL is
 * opened in a WebView.
 */
public class GenericGetCodeRequest extends WebApiRequest {

    /**
     * @param scope may be null or empty, then no scope is sent
     */
    public GenericGetCodeRequest(String authUrl, String clientId, String redirectUri, String scope, Context context) {
        super(authUrl, "GET", context);

        addParam("response_type", "code");
        addParam("client_id", clientId);
        addParam("redirect_uri", redirectUri);
        if (scope != null && !scope.equals("")) addParam("scope", scope);
    }
}
