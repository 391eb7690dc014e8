// Stand-in for an obfuscated OAuth 1.0a library's token (com.github.a.a.e.e): a() the token,
// b() its secret.
package com.github.a.a.e;

public class e {

    private final String mToken;
    private final String mSecret;

    public e(String token, String secret) {
        mToken = token;
        mSecret = secret;
    }

    public String a() {
        return mToken;
    }

    public String b() {
        return mSecret;
    }
}
