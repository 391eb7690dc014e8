/*
 * Builds the GET request that starts the OAuth2 authorization-code step for the configured client
 * id, asking for a code and attaching a fresh random state.
 */
package com.dalbevio.myfox.requests;

import android.content.Context;

import java.math.BigInteger;
import java.security.SecureRandom;

import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.dalbevio.android.oauth2.WebApiRequest;

public class GetMyFoxCodeRequest extends WebApiRequest {

    /** The state of the last authorization request: the redirect must carry it back. */
    public static String state;

    public GetMyFoxCodeRequest(Context context) {
        super("https://dev.myfox.me", "GET", context);

        IHMain main = ((GalnoNoApplication) context.getApplicationContext()).getIhMain();
        setMethod("/oauth2/authorize");

        addParam("response_type", "code");
        addParam("client_id", main.getInternalParam("myfox_client_id"));
        addParam("redirect_uri", "http://dashboard.example");
        // 130 random bits in base 32 give at most 26 characters; each new request overwrites the
        // shared value, so only the latest can be matched.
        state = new BigInteger(130, new SecureRandom()).toString(32);
        addParam("state", state);
    }
}
