/*
 * Runs a sign-in page in a WebView for a ticket and hands the resulting token back to the caller
 * as the activity result. onCreate requires a non-blank API_KEY extra and builds the client from
 * it. loadLoginPage, requestToken, cancel and returnToken are package-private entry points that
 * drive the rest of the flow. Result code 1 carries the AUTH_TOKEN extra; code 2 means the key was
 * missing or the flow was cancelled.
 */
package com.galnono.common.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import com.b.a.a_2;
import com.galnono.common.LayoutResIds;
import com.galnono.common.ViewIds;

public class BoxAuthentication extends Activity {
	private String apiKey;
	private a_2 client;
	private WebView webView;
	private boolean finished = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // A key made only of whitespace trims to empty, so it is rejected just like a missing
            // one.
            this.apiKey = getIntent().getStringExtra("API_KEY");
            if(apiKey != null)
                    apiKey = apiKey.trim();
            if(apiKey==null || apiKey.length()==0) { // API key is mandatory, abort if it's missing
                    setResult(2);
                    finish();
            } else {
                    setContentView(LayoutResIds.box_authentication);
                    client = a_2.a(apiKey);
                    client.a(new BoxTicketListener(this));
            }
    }
	
    @SuppressLint("SetJavaScriptEnabled")
	final void loadLoginPage(String ticket) {
        String boxnetAuthenticationUrl = "https://m.box.net/api/1.0/auth/" + ticket;            
        webView = (WebView) findViewById(ViewIds.loginWebView);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new BoxAuthWebViewClient(this, ticket));
        webView.loadUrl(boxnetAuthenticationUrl);
	}

    final void cancel() {
        setResult(2);
        finish();
	}

	/**
	 * Does nothing once failCounter reaches 5, so a caller that raises the counter on each failure
	 * gets at most five attempts (0 to 4). new Handler() binds to the calling thread's Looper, so
	 * this must run on a thread that has one.
	 */
	final void requestToken(String ticket, int failCounter) {
        if(failCounter < 5) {
            Handler handler = new Handler();
            client.a(ticket, new BoxAuthTokenListener(this, handler, ticket, failCounter));
        }
	}

    /**
     * The finished flag lets only the first token through; a second token arriving before the
     * activity closes is dropped instead of overwriting the result.
     */
    final void returnToken(String authToken) {
    	if (!finished) {
    		finished = true;
	        Intent data = new Intent();
	        data.putExtra("AUTH_TOKEN", authToken);
	        setResult(1, data);
	        finish();
    	}
	}
}
