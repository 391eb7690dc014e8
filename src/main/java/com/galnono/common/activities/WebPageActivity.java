/*
 * Shows a web page in an IHWebView under a toolbar with a back arrow. onCreate reads the URL and
 * title from the intent extras, using defaults when there are none. It installs PageWebViewClient
 * and enables JavaScript, DOM storage, pinch zoom and a fit-to-width layout before loading. The
 * client keeps every link inside this view and stamps lastPageTime when a page finishes without an
 * intercepted navigation in between.
 */
package com.galnono.common.activities;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnono.common.ResourceIds;
import com.galnono.common.widgets.IHWebView;

import java.util.Date;

public class WebPageActivity extends BaseActivity {
    private boolean urlOverridden = false;
    /**
     * Milliseconds since the epoch of the last counted page finish; 0 until the first one.
     */
    private long lastPageTime = 0;
    private IHWebView webView;

    /**
     * A non-static inner class, so it can write the activity's lastPageTime and urlOverridden.
     */
    class PageWebViewClient extends WebViewClient
    {
        private String username = null;
        private String password = null;
        private boolean urlOverridden = false;

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        /**
         * Supplies the stored username and password only when both are set; otherwise it cancels
         * the authentication request.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            if (username != null && password != null) {
                handler.proceed(username, password);
            } else {
                handler.cancel();
            }
        }

        /**
         * Loads each requested URL in this same view and returns true so the WebView does not also
         * handle it. Setting the flag means an onPageFinished arriving before the new page's
         * onPageStarted is not counted as a finished load.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            view.loadUrl(url);
            urlOverridden = true;

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Every new page start clears the flag, so that page's own finish will be counted.
            urlOverridden = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Stamps lastPageTime and clears the activity's flag only when no intercepted
            // navigation is still waiting to start.
            if (!urlOverridden) {
                WebPageActivity.this.urlOverridden = false;

                lastPageTime = new Date().getTime();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.activity_webpage);

        Toolbar toolbar = (Toolbar) findViewById(ResourceIds.ViewIds.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        this.mKioskAllowBack = true;

        String url = "http://www.google.com";
        String name = "Page web";

        Bundle extras = getIntent().getExtras();
        // When a bundle exists, a missing key gives null for url or name instead of the default.
        if(extras !=null)
        {
            url = extras.getString("url");
            name = extras.getString("name");
        }

        setTitle(name);

        // Web settings
        webView = (IHWebView) findViewById(ResourceIds.ViewIds.webView1);
        if (null != webView) {
            webView.setWebViewClient(new PageWebViewClient());
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            // Initial scale 1 together with overview mode and a wide viewport makes the page open
            // zoomed out to the screen width. Built-in zoom keeps pinch gestures working, while
            // display zoom off hides the on-screen zoom buttons.
            webView.setInitialScale(1);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);

            // Loads only when the layout provided the web view; otherwise the page stays empty.
            webView.loadUrl(url);
        }
    }
}
