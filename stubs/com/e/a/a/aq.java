// Stand-in for an obfuscated WebSocket client library's factory (com.e.a.a.aq):
// a(uri, timeoutMs) makes an unconnected client for a ws:// or wss:// URI.
package com.e.a.a;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class aq {

    public al a(String uri, int connectTimeoutMs) throws IOException {
        URI parsed;
        try {
            parsed = new URI(uri);
        } catch (URISyntaxException e) {
            throw new IOException("Bad WebSocket URI: " + uri, e);
        }
        String scheme = parsed.getScheme() == null ? "" : parsed.getScheme().toLowerCase();
        if (!scheme.equals("ws") && !scheme.equals("wss")) {
            throw new IOException("Not a ws:// or wss:// URI: " + uri);
        }
        if (parsed.getHost() == null) {
            throw new IOException("No host in WebSocket URI: " + uri);
        }
        return new al(parsed, connectTimeoutMs);
    }
}
