// Stand-in for an obfuscated OAuth 1.0a library's service builder (com.github.a.a.a.a_2):
// b(key) the consumer key, c(secret) the consumer secret, a(url) the callback URL,
// a(provider) builds the service.
package com.github.a.a.a;

import com.github.a.a.a.a.b_2;

public class a_2 {

    private String mKey;
    private String mSecret;
    private String mCallback;

    public a_2 b(String consumerKey) {
        mKey = consumerKey;
        return this;
    }

    public a_2 c(String consumerSecret) {
        mSecret = consumerSecret;
        return this;
    }

    public a_2 a(String callbackUrl) {
        mCallback = callbackUrl;
        return this;
    }

    public com.github.a.a.f.a_2 a(b_2 provider) {
        return new com.github.a.a.f.a_2(provider, mKey, mSecret, mCallback);
    }
}
