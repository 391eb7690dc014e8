package com.galnono.common.activities;

import android.os.Handler;

import com.b.a.a_2;

/**
 * Result of the Box auth-token request of BoxAuthentication. The token is handed back; on a
 * failure (the user may not have finished logging in) the request is made again after a delay,
 * with the fail counter one higher (BoxAuthentication stops at 5).
 */
final class BoxAuthTokenListener implements a_2.AuthTokenListener {

    private static final long RETRY_DELAY_MS = 2000;

    private final BoxAuthentication host;
    private final Handler handler;
    private final String ticket;
    private final int failCounter;

    BoxAuthTokenListener(BoxAuthentication host, Handler handler, String ticket, int failCounter) {
        this.host = host;
        this.handler = handler;
        this.ticket = ticket;
        this.failCounter = failCounter;
    }

    @Override
    public void onAuthToken(String authToken) {
        host.returnToken(authToken);
    }

    @Override
    public void onFailure(String status) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                host.requestToken(ticket, failCounter + 1);
            }
        }, RETRY_DELAY_MS);
    }
}
