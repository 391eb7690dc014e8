// Stand-in for an obfuscated OAuth 1.0a library's provider description (com.github.a.a.a.a.b_2):
// i() the request-token URL, j() the access-token URL, a(token) the user authorisation URL.
package com.github.a.a.a.a;

import com.github.a.a.e.e;

public abstract class b_2 {

    public abstract String i();

    public abstract String j();

    public abstract String a(e requestToken);
}
