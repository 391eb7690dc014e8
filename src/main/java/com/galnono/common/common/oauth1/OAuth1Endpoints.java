package com.galnono.common.common.oauth1;

import com.github.a.a.a.a.b_2;
import com.github.a.a.e.e;

 /**
 * OAuth 1.0 service provider endpoint configuration.
 */
public class OAuth1Endpoints extends b_2 {

    public String authorizeUrl;
    public String requestTokenUrl;
    public String accessTokenUrl;

    private static class InstanceHolder {
        private static final OAuth1Endpoints instance = new OAuth1Endpoints();
    }

    public static OAuth1Endpoints configure(String authorizeUrl, String requestTokenUrl, String accessTokenUrl) {
        InstanceHolder.instance.authorizeUrl = authorizeUrl;
        InstanceHolder.instance.requestTokenUrl = requestTokenUrl;
        InstanceHolder.instance.accessTokenUrl = accessTokenUrl;

        return InstanceHolder.instance;
    }

    @Override
    public String a(e paramRequestToken) {
        return authorizeUrl + "?oauth_token=" + paramRequestToken.a();
    }

    @Override
    public String i() {
        return requestTokenUrl;
    }

    @Override
    public String j() {
        return accessTokenUrl;
    }

}
