// Stand-in for a shortened name of scribejava's OAuth 1.0a token (com.github.a.a.e.e): a
// com.github.scribejava.core.model.OAuth1RequestToken; a() the token, b() its secret.
package com.github.a.a.e;

import com.github.scribejava.core.model.OAuth1RequestToken;

public class e extends OAuth1RequestToken {

    public e(String token, String secret) {
        super(token, secret);
    }

    public String a() {
        return getToken();
    }

    public String b() {
        return getTokenSecret();
    }
}
