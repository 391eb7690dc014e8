package com.dalbevio.generic.requests;

import android.content.Context;

import com.dalbevio.android.oauth2.WebApiRequest;

/**
 * OAuth2 token request exchanging an authorization code, for any provider. The client id and
 * secret are sent as body parameters when secretInBody is set, else as HTTP Basic credentials.
 */
public class GenericRetrieveOAuth2TokenRequest extends WebApiRequest {

    public GenericRetrieveOAuth2TokenRequest(String tokenUrl, String clientId, String clientSecret, String redirectUri,
                                             String code, boolean secretInBody, Context context) {
        super(tokenUrl, "POST", context);

        addParam("grant_type", "authorization_code");
        addParam("code", code);
        addParam("redirect_uri", redirectUri);
        if (secretInBody) {
            addParam("client_id", clientId);
            addParam("client_secret", clientSecret);
        } else {
            setAuthLogin(clientId);
            setAuthPassword(clientSecret);
        }
    }
}
