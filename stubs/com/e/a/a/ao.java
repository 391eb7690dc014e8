// Stand-in for an obfuscated WebSocket client library's exception (com.e.a.a.ao).
package com.e.a.a;

public class ao extends Exception {

    public ao(String message) {
        super(message);
    }

    public ao(String message, Throwable cause) {
        super(message, cause);
    }
}
