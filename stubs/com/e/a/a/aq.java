// Stand-in for a shortened name of a WebSocket client library's factory (com.e.a.a.aq):
// a(uri, timeoutMs) makes an unconnected client (com.e.a.a.al, over Java-WebSocket) for a
// ws:// or wss:// URI.
package com.e.a.a;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class aq {

    public al a(String uri, int connectTimeoutMs) throws IOException {
        try {
            return new al(new URI(uri), connectTimeoutMs);
        } catch (URISyntaxException e) {
            throw new IOException("Bad WebSocket URI: " + uri, e);
        }
    }
}
