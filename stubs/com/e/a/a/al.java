// Stand-in for a shortened name of a WebSocket client library's connection (com.e.a.a.al): hands
// on to org.java_websocket.client.WebSocketClient (Java-WebSocket). g() connects (the opening
// handshake), a() tells whether it is open, a(text) and b(text) send a text message (one sent
// before the connection is open waits for it), a(listener) adds a listener that gets the
// connection, its text messages, errors and close.
package com.e.a.a;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class al {

    private final List<am> mListeners = new CopyOnWriteArrayList<am>();
    private final List<String> mPending = new ArrayList<String>();
    private final WebSocketClient mClient;
    private final int mConnectTimeoutMs;
    private boolean mStarted;
    private volatile int mCloseCode;

    al(URI uri, int connectTimeoutMs) {
        mConnectTimeoutMs = connectTimeoutMs;
        mClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
                for (Iterator<String> it = handshake.iterateHttpFields(); it.hasNext(); ) {
                    String name = it.next();
                    headers.put(name, Collections.singletonList(handshake.getFieldValue(name)));
                }
                for (am l : mListeners) {
                    l.a(al.this, headers);
                }
            }

            @Override
            public void onMessage(String text) {
                for (am l : mListeners) {
                    l.a(al.this, text);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                mCloseCode = code;
                ar frame = new ar(code, reason == null ? "" : reason);
                for (am l : mListeners) {
                    l.a(al.this, remote ? frame : null, remote ? null : frame, remote);
                }
            }

            @Override
            public void onError(Exception ex) {
                for (am l : mListeners) {
                    l.a(al.this, new ao(ex.getMessage(), ex));
                }
            }
        };
    }

    public al a(am listener) {
        mListeners.add(listener);
        return this;
    }

    public boolean a() {
        return mClient.isOpen();
    }

    public al a(String text) {
        return sendText(text);
    }

    public al b(String text) {
        return sendText(text);
    }

    /** Connects and runs the opening handshake. */
    public al g() throws ao {
        boolean open;
        try {
            open = mStarted ? mClient.reconnectBlocking()
                    : mClient.connectBlocking(mConnectTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new ao("Interrupted while connecting to " + mClient.getURI(), e);
        }
        mStarted = true;
        if (!open) {
            if (mCloseCode == CloseFrame.PROTOCOL_ERROR) {
                throw new u("The opening handshake of " + mClient.getURI() + " failed");
            }
            throw new ao("Cannot connect to " + mClient.getURI());
        }
        List<String> pending;
        synchronized (mPending) {
            pending = new ArrayList<String>(mPending);
            mPending.clear();
        }
        for (String text : pending) {
            mClient.send(text);
        }
        return this;
    }

    private al sendText(String text) {
        synchronized (mPending) {
            if (!mClient.isOpen()) {
                mPending.add(text);
                return this;
            }
        }
        mClient.send(text);
        return this;
    }
}
