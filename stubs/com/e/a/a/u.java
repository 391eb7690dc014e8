// Stand-in for an obfuscated WebSocket client library's exception (com.e.a.a.u): the server's
// answer to the opening handshake was not a valid WebSocket upgrade.
package com.e.a.a;

public class u extends ao {

    public u(String message) {
        super(message);
    }
}
