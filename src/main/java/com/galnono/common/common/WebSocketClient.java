package com.galnono.common.common;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.e.a.a.al;
import com.e.a.a.am;
import com.e.a.a.ao;
import com.e.a.a.aq;
import com.e.a.a.ar;
import com.e.a.a.n;
import com.e.a.a.u;

import com.galnono.common.IHUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class WebSocketClient {

    public aq socketFactory;
    public al socket;
    public String matchText;
    public String initialMessage;
    public String host;
    public int timeoutMs;
    public String response;
    private boolean waiting;
    private volatile int requestId;

    public WebSocketClient(String host, String initialMessage, int connectTimeoutMs) {

        this.host = host;
        this.initialMessage = initialMessage;
        this.timeoutMs = connectTimeoutMs;

        try {
            socketFactory = new aq();
            socket = socketFactory.a(host, connectTimeoutMs);
            socket.a(new am() {
                @Override
                public void a(al websocket, Map<String, List<String>> headers) {
                    IHUtils.logWarn("IHWsClient", "onConnected");
                }

                @Override
                public void a(al websocket, ao cause) {
                    IHUtils.logWarn("IHWsClient", "WebSocket onError");
                    cause.printStackTrace();
                }

                @Override
                public void a(al websocket, ar serverCloseFrame, ar clientCloseFrame, boolean closedByServer) {
                    IHUtils.logWarn("IHWsClient", "onDisconnected");
                }

                @Override
                public void a(al websocket, String message) {
                    if (message.contains(matchText))
                        response = message;
                }
            });
            socket.a(initialMessage);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Send and block until a matching response is received or the timeout elapses
    public String sendRequest(String request) {
        if (socket == null) {
            return "";
        }
        requestId++;
        waiting = true;
        response = null;
        socket.b(request);
        scheduleTimeout();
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
            boolean socketOpen = socket.a();
            Log.d("IHWsClient", "connect: isOpen = " + socketOpen);
            if (!socketOpen) {
                socket.g();
            }

            response = null;
            return true;
        } catch (u e) {
            Log.d("IHWsClient", "testWebSocket: OpeningHandshakeException");
            e.printStackTrace();
            return false;
        } catch (n e) {
            Log.d("IHWsClient", "testWebSocket: HostnameUnverifiedException");
            e.printStackTrace();
            return false;
        } catch (ao e) {
            Log.d("IHWsClient", "testWebSocket: WebSocketException");
            e.printStackTrace();
            return false;
        }
    }

    // Count a timeout when waiting for a Websocket response to a request
    public void scheduleTimeout() {
        final int id = requestId;
        Handler timeoutHandler = new Handler(Looper.getMainLooper());
        timeoutHandler.post(new Runnable() {
            @Override
            public void run() {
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
                            response = ""; // Empty response = timeout
                        }
                    }
                }.start();
            }
        });
    }
}
