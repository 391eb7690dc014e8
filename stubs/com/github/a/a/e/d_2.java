// Stand-in for a shortened name of scribejava's OAuth 1.0a access token (com.github.a.a.e.d_2):
// a() the token, b() its secret.
package com.github.a.a.e;

public class d_2 extends e {

    public d_2(String token, String secret) {
        super(token, secret);
    }
}
