/*
 * Runs an OAuth 1.0a sign-in inside a WebView and returns the access token as the activity result.
 * onCreate reads client and endpoint settings from the launching intent and builds a ScribeJava
 * service. It then fetches a request token on a worker thread and loads the authorization page.
 * Every finished page goes through handleRedirect; once a URL carries oauth_verifier, verifyTask
 * exchanges it off the main thread and finishes with RESULT_OK, or with RESULT_CANCELED on
 * failure. requestToken is set before the page loads, so it exists when the verifier arrives.
 */
package com.galnono.common.common.oauth1;

import android.app.Activity;
import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.oauth.OAuth10aService;
import com.galnono.common.IHUtils;
import com.galnono.common.R;

import java.util.HashMap;

/**
 * Activity to get an OAuth1 access token and return it as its result.
 */
public class OAuth1Activity extends Activity {

    public OAuth10aService service;
    public OAuth1RequestToken requestToken;
    /**
     * Collects extra redirect parameters and the token pair, and is returned with either result
     * code.
     */
    private Intent resultIntent;

    private String clientId;
    private String clientSecret;
    private String authorizeUri;
    private String getTokenUri;
    private String accessTokenUri;
    private String redirectUri;

    private void handleRedirect(String url) {
        UrlQuerySanitizer us = new UrlQuerySanitizer(url);

        // Put parameters in map.
        HashMap<String, String> params = new HashMap<>();
        // Duplicate keys keep the last value, since HashMap.put overwrites.
        for (UrlQuerySanitizer.ParameterValuePair param : us.getParameterList()) {
            params.put(param.mParameter, param.mValue);
        }

        // Pages without a verifier are ignored. Example: a query of
        // oauth_token=t&oauth_verifier=v&user_id=7 puts user_id=7 into the result and passes v to
        // verifyTask.
        if (params.containsKey("oauth_verifier")) {
            // Copy extra parameters in result.
            for (String key : params.keySet()) {
                if (!key.equals("oauth_verifier") && !key.equals("oauth_token")) {
                    resultIntent.putExtra(key, params.get(key));
                }
            }

            // A verifier seen while an exchange is still running is dropped.
            if (verifyTask.getStatus() != AsyncTask.Status.RUNNING) {
                verifyTask.execute(params.get("oauth_verifier"));
            }
        }
    }

    AsyncTask<String, Object, Boolean> verifyTask = new AsyncTask() {

        protected Boolean requestAccessToken(String... strings) {
            OAuth1AccessToken accessToken = null;
            try {
                String verifier = strings[0];
                accessToken = service.getAccessToken(requestToken, verifier);
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the token extras stay unset, and finishWithResult reports
                // RESULT_CANCELED with any copied extras still attached.
                return false;
            }

            resultIntent.putExtra("oauth_token", accessToken.getToken());
            resultIntent.putExtra("oauth_token_secret", accessToken.getTokenSecret());

            return true;
        }

        protected void finishWithResult(Boolean success) {
            setResult((success.equals(Boolean.TRUE) ? RESULT_OK : RESULT_CANCELED), resultIntent);
            finish();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // handleRedirect calls execute with a String, so the varargs array is a String[] and
            // the cast holds.
            return requestAccessToken((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, where setResult and finish are called.
            finishWithResult((Boolean) result);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultIntent = new Intent();

        setContentView(R.layout.activity_authentication);

        clientId = getIntent().getStringExtra("client_id");
        clientSecret = getIntent().getStringExtra("client_secret");
        authorizeUri = getIntent().getStringExtra("authorize_uri");
        getTokenUri = getIntent().getStringExtra("gettoken_uri");
        accessTokenUri = getIntent().getStringExtra("accesstoken_uri");
        redirectUri = getIntent().getStringExtra("redirect_uri");

        final WebView webView = (WebView) findViewById(R.id.wvAuthorise);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);

        webView.setWebViewClient(new CallbackWebViewClient(webView));
        ServiceBuilder builder = new ServiceBuilder().apiKey(clientId).apiSecret(clientSecret);
        // The callback is passed to the builder only for a non-empty redirect URI.
        if (redirectUri != null && redirectUri.length() > 0) {
            builder.callback(redirectUri);
        }
        // configure updates a shared endpoint object, so the URLs from this intent overwrite any
        // earlier ones.
        service = builder.build(OAuth1Endpoints.configure(authorizeUri, getTokenUri, accessTokenUri));

        // Fetching the request token is network work, which Android does not allow on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    requestToken = service.getRequestToken();
                } catch (Exception ex) {
                    IHUtils.logWarnWithError("IH_Oauth1Activity", "Error getting request token", ex);
                    // Without a request token there is no page to sign in on: the screen closes
                    // as cancelled.
                    finish();
                    return;
                }
                final String url = service.getAuthorizationUrl(requestToken);
                // The WebView must be driven from its own thread, so loading is posted back to it.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(url);
                    }
                });
            }
        }).start();
    }

    /*
     * Passes the URL of each loaded page to handleRedirect, which picks up
     * the OAuth verifier once the provider redirects back.
     */
    class CallbackWebViewClient extends WebViewClient {

        WebView webView;

        CallbackWebViewClient(WebView webView) {
            this.webView = webView;
        }

        public void onPageFinished(WebView view, String url) {
            handleRedirect(url);
        }
    }

}
