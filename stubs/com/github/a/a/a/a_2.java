// Stand-in for a shortened name of scribejava's service builder (com.github.a.a.a.a_2): hands on
// to com.github.scribejava.core.builder.ServiceBuilder. b(key) the consumer key, c(secret) the
// consumer secret, a(url) the callback URL, a(api) builds the OAuth 1.0a service.
package com.github.a.a.a;

import com.github.a.a.a.a.b_2;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.oauth.OAuth10aService;

public class a_2 {

    private final ServiceBuilder mBuilder = new ServiceBuilder();

    public a_2 b(String consumerKey) {
        mBuilder.apiKey(consumerKey);
        return this;
    }

    public a_2 c(String consumerSecret) {
        mBuilder.apiSecret(consumerSecret);
        return this;
    }

    public a_2 a(String callbackUrl) {
        mBuilder.callback(callbackUrl);
        return this;
    }

    public com.github.a.a.f.a_2 a(b_2 api) {
        return new com.github.a.a.f.a_2((OAuth10aService) mBuilder.build(api));
    }
}
