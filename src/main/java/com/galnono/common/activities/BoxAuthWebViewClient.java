package com.galnono.common.activities;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web client of the Box login page. Any page after the login form (the user submitted it) asks
 * for the auth token of the ticket; a page that can't be loaded ends the authentication.
 */
final class BoxAuthWebViewClient extends WebViewClient {

    private final BoxAuthentication host;
    private final String ticket;

    BoxAuthWebViewClient(BoxAuthentication host, String ticket) {
        this.host = host;
        this.ticket = ticket;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (url != null && !url.endsWith("/auth/" + ticket)) {
            host.requestToken(ticket, 0);
        }
    }

    /** Called for the main page only, on every API level. */
    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        host.cancel();
    }
}
