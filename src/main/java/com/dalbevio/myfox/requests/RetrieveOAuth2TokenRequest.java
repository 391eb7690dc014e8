/*
 * Builds the POST that trades an authorization code for a token through a proxy path, with the
 * client id and secret set as the request's login and password.
 */
package com.dalbevio.myfox.requests;

import android.content.Context;

import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.dalbevio.android.oauth2.WebApiRequest;

public class RetrieveOAuth2TokenRequest extends WebApiRequest {

    public RetrieveOAuth2TokenRequest(Context context, String code) {
        super("https://www.dashboard.example", "POST", context);
        IHMain main = ((GalnoNoApplication) context.getApplicationContext()).getIhMain();
        setMethod("/api/v1/oauthproxy2/myfox/token");
        // Kept equal to the redirect_uri sent with the authorize request, which uses the same
        // string.
        addParam("redirect_uri", "http://dashboard.example");
        addParam("code", code);
        addParam("grant_type", "authorization_code");
        setAuthLogin(main.getInternalParam("myfox_client_id"));
        setAuthPassword(main.getInternalParam("myfox_client_secret"));
    }
}
