// Stand-in for an obfuscated WebSocket client library's exception (com.e.a.a.n): the TLS
// certificate of a wss:// server does not match its host name.
package com.e.a.a;

public class n extends ao {

    public n(String message) {
        super(message);
    }
}
