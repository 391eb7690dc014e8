// Stand-in for a shortened name of scribejava's OAuth 1.0a API description
// (com.github.a.a.a.a.b_2): a com.github.scribejava.core.builder.api.DefaultApi10a whose
// endpoints are i() the request-token URL, j() the access-token URL, a(token) the user
// authorisation URL.
package com.github.a.a.a.a;

import com.github.a.a.e.e;
import com.github.scribejava.core.builder.api.DefaultApi10a;
import com.github.scribejava.core.model.OAuth1RequestToken;

public abstract class b_2 extends DefaultApi10a {

    public abstract String i();

    public abstract String j();

    public abstract String a(e requestToken);

    @Override
    public String getRequestTokenEndpoint() {
        return i();
    }

    @Override
    public String getAccessTokenEndpoint() {
        return j();
    }

    @Override
    public String getAuthorizationUrl(OAuth1RequestToken requestToken) {
        return a(new e(requestToken.getToken(), requestToken.getTokenSecret()));
    }
}
