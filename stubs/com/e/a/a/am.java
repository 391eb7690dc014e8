// Stand-in for an obfuscated WebSocket client library's listener base class (com.e.a.a.am);
// every callback does nothing unless overridden.
package com.e.a.a;

import java.util.List;
import java.util.Map;

public class am {

    /** Connected; headers of the server's handshake answer. */
    public void a(al websocket, Map<String, List<String>> headers) {
    }

    /** A text message arrived. */
    public void a(al websocket, String text) {
    }

    /** An error happened on an open connection. */
    public void a(al websocket, ao cause) {
    }

    /** The connection is closed; the close frames are null when none was sent. */
    public void a(al websocket, ar serverCloseFrame, ar clientCloseFrame, boolean closedByServer) {
    }
}
