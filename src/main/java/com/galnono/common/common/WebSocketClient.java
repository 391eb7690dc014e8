/*
 * Synchronous request/response helper over a WebSocket from nv-websocket-client. The constructor
 * creates the socket, attaches a listener that stores any text frame containing matchText into
 * response, and sends initialMessage. ensureConnected opens the socket. sendRequest sends text and
 * polls every 200 ms until the listener fills response or the main-thread timer from
 * scheduleTimeout ends the wait, in which case it returns "". requestId ties each timer to one
 * request, so a timer left over from an earlier request cannot end a later wait.
 */
package com.galnono.common.common;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.neovisionaries.ws.client.HostnameUnverifiedException;
import com.neovisionaries.ws.client.OpeningHandshakeException;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import com.galnono.common.IHUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class WebSocketClient {

    public WebSocketFactory socketFactory;
    public WebSocket socket;
    /**
     * The substring a reply must contain to be taken as the response. The caller sets it, since
     * the constructor does not.
     */
    public String matchText;
    public String initialMessage;
    public String host;
    public int timeoutMs;
    public String response;
    private boolean waiting;
    /**
     * Marked volatile because the main-thread timer compares it against the value it captured.
     */
    private volatile int requestId;

    public WebSocketClient(String host, String initialMessage, int connectTimeoutMs) {

        this.host = host;
        this.initialMessage = initialMessage;
        this.timeoutMs = connectTimeoutMs;

        try {
            socketFactory = new WebSocketFactory();
            // The timeout passed here is also reused as the response timeout. If creation throws
            // IOException, socket stays null, so sendRequest returns "" and ensureConnected
            // returns false.
            socket = socketFactory.createSocket(host, connectTimeoutMs);
            socket.addListener(new WebSocketAdapter() {
                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
                    IHUtils.logWarn("IHWsClient", "onConnected");
                }

                @Override
                public void onError(WebSocket websocket, WebSocketException cause) {
                    IHUtils.logWarn("IHWsClient", "WebSocket onError");
                    cause.printStackTrace();
                }

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
                    IHUtils.logWarn("IHWsClient", "onDisconnected");
                }

                @Override
                public void onTextMessage(WebSocket websocket, String message) {
                    // Runs on the library's reading thread. Frames without matchText are ignored,
                    // and a later match overwrites an earlier one.
                    if (message.contains(matchText))
                        response = message;
                }
            });
            socket.sendText(initialMessage);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Send and block until a matching response is received or the timeout elapses
    public String sendRequest(String request) {
        if (socket == null) {
            return "";
        }
        // Incrementing the ID makes any timer still running for an earlier request return without
        // effect.
        requestId++;
        waiting = true;
        // Cleared before sending, so a reply left over from a previous request is not returned.
        response = null;
        socket.sendText(request);
        scheduleTimeout();
        // This blocks the calling thread. Calling it on the main thread would stop the timeout,
        // which runs on the main looper, from ever firing.
        while (waiting && response == null) {
            IHUtils.sleepMillis(200); // Wait for callback to set response
        }
        waiting = false;
        return response;
    }

    // Connects the socket if it is not open; returns true unless connecting fails
    public boolean ensureConnected() {
        if (socket == null) {
            return false;
        }
        try {
            boolean socketOpen = socket.isOpen();
            Log.d("IHWsClient", "connect: isOpen = " + socketOpen);
            if (!socketOpen) {
                socket.connect();
            }

            // Discards any reply that arrived before this point.
            response = null;
            return true;
        } catch (OpeningHandshakeException e) {
            Log.d("IHWsClient", "testWebSocket: OpeningHandshakeException");
            e.printStackTrace();
            return false;
        } catch (HostnameUnverifiedException e) {
            Log.d("IHWsClient", "testWebSocket: HostnameUnverifiedException");
            e.printStackTrace();
            return false;
        } catch (WebSocketException e) {
            Log.d("IHWsClient", "testWebSocket: WebSocketException");
            e.printStackTrace();
            return false;
        }
    }

    // Count a timeout when waiting for a Websocket response to a request
    public void scheduleTimeout() {
        // For example, if request 3's timer finishes after request 4 has started, it sees 3 != 4
        // and does nothing.
        final int id = requestId;
        // CountDownTimer needs a Looper thread, so it is created on the main looper rather than on
        // the caller's thread.
        Handler timeoutHandler = new Handler(Looper.getMainLooper());
        timeoutHandler.post(new Runnable() {
            @Override
            public void run() {
                // The 1000 ms tick does nothing, and only onFinish after timeoutMs matters.
                new CountDownTimer(timeoutMs, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) { }
                    @Override
                    public void onFinish() {
                        if (id != requestId) {
                            return;
                        }
                        if (waiting) {
                            waiting = false; // Unblock the waiting loop in sendRequest
                        }
                        if (response == null) {
                            // "" lets the caller tell a timeout apart from a real reply.
                            response = ""; // Empty response = timeout
                        }
                    }
                }.start();
            }
        });
    }
}
