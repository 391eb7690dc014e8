// Stand-in for a shortened name of scribejava's OAuth 1.0a service (com.github.a.a.f.a_2): hands
// on to com.github.scribejava.core.oauth.OAuth10aService. a() gets a request token, a(token)
// gives the user authorisation URL, a(token, verifier) trades the authorised request token for an
// access token.
package com.github.a.a.f;

import com.github.a.a.e.d_2;
import com.github.a.a.e.e;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.oauth.OAuth10aService;

import java.io.IOException;

public class a_2 {

    private final OAuth10aService mService;

    public a_2(OAuth10aService service) {
        mService = service;
    }

    public e a() throws IOException {
        OAuth1RequestToken token = mService.getRequestToken();
        return new e(token.getToken(), token.getTokenSecret());
    }

    public String a(e requestToken) {
        return mService.getAuthorizationUrl(requestToken);
    }

    public d_2 a(e requestToken, String verifier) throws IOException {
        OAuth1AccessToken token = mService.getAccessToken(requestToken, verifier);
        return new d_2(token.getToken(), token.getTokenSecret());
    }
}
