/*
 * Supplies OAuth 1.0a endpoint URLs to ScribeJava from one shared, mutable instance. configure
 * writes the three URLs and returns that instance, so every service built from it sees the values
 * of the latest call.
 */
package com.galnono.common.common.oauth1;

import com.github.scribejava.core.builder.api.DefaultApi10a;
import com.github.scribejava.core.model.OAuth1RequestToken;

 /**
 * OAuth 1.0 service provider endpoint configuration.
 */
public class OAuth1Endpoints extends DefaultApi10a {

    public String authorizeUrl;
    public String requestTokenUrl;
    public String accessTokenUrl;

    private static class InstanceHolder {
        /**
         * Created on first use of InstanceHolder, which the JVM initialises only once.
         */
        private static final OAuth1Endpoints instance = new OAuth1Endpoints();
    }

    public static OAuth1Endpoints configure(String authorizeUrl, String requestTokenUrl, String accessTokenUrl) {
        InstanceHolder.instance.authorizeUrl = authorizeUrl;
        InstanceHolder.instance.requestTokenUrl = requestTokenUrl;
        InstanceHolder.instance.accessTokenUrl = accessTokenUrl;

        return InstanceHolder.instance;
    }

    @Override
    public String getAuthorizationUrl(OAuth1RequestToken paramRequestToken) {
        // Appends the token as the only query parameter. With authorizeUrl X and token abc the
        // result is X?oauth_token=abc, so X should carry no query of its own.
        return authorizeUrl + "?oauth_token=" + paramRequestToken.getToken();
    }

    @Override
    public String getRequestTokenEndpoint() {
        return requestTokenUrl;
    }

    @Override
    public String getAccessTokenEndpoint() {
        return accessTokenUrl;
    }

}
