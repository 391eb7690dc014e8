/*
 * Recognises the OAuth2 redirect among URLs offered by the WebView and exchanges its authorization
 * code for a token. A single shared instance holds the redirect URI, token endpoint and client
 * credentials. getInstance creates it once and rewrites these settings on every later call, while
 * the context from the first call is kept. handleAuthenticationResponse checks the URL against the
 * redirect prefix and turns an error parameter into an exception. For a code, it starts a
 * background task with a token request and hands the caller's listener to that task.
 */
package com.dalbevio.android.oauth2;

import android.content.Context;

import com.dalbevio.android.oauth2.tasks.LoadWebUrlAsyncTask;
import com.dalbevio.android.oauth2.tasks.OnApiRequestListener;
import com.dalbevio.generic.requests.GenericRetrieveOAuth2TokenRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Helper for oauth2 URL.
 */
public class GenericWebApiHelper {

    private static GenericWebApiHelper instance;
    private String redirect_uri;
    private String token_uri;
    private String client_id;
    private String client_secret;
    private boolean secret_in_body;
    /**
     * Fixed at construction; later getInstance calls do not replace it.
     */
    private final Context context;
	
	private GenericWebApiHelper(String redirect_uri, String token_uri, String client_id, String client_secret, boolean secret_in_body, Context context) {
		// A null context is rejected with InvalidParameterException, which can only happen on the
		// first getInstance call.
		if ( context == null ) {
			throw new InvalidParameterException();
		}
        this.redirect_uri = redirect_uri;
        this.token_uri = token_uri;
        this.client_id = client_id;
        this.client_secret = client_secret;
        this.secret_in_body = secret_in_body;
		this.context = context;
	}

    private String getCodeFromUrl(String url) {
        try {
            URI uri = new URI(url);
            List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
            for (NameValuePair param : params) {
                if (param.getName().equals("code")) {
                    return param.getValue();
                }
            }
        } catch (URISyntaxException e) {}
        return null;
    }

    private String getErrorFromUrl(String url) {
        try {
            // Same parsing as getCodeFromUrl, returning the first "error" value or null.
            URI uri = new URI(url);
            List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
            for (NameValuePair param : params) {
                if (param.getName().equals("error")) {
                    return param.getValue();
                }
            }
        } catch (URISyntaxException e) {}
        return null;
    }

	public static GenericWebApiHelper getInstance(String redirect_uri, String token_uri, String client_id, String client_secret, boolean secret_in_body, Context context) {
		// On first use the instance is built from these arguments; afterwards only the five
		// settings are overwritten and the context argument is ignored.
		if ( instance == null ) {
			instance = new GenericWebApiHelper(redirect_uri, token_uri, client_id, client_secret, secret_in_body, context);
        } else {
            instance.redirect_uri = redirect_uri;
            instance.token_uri = token_uri;
            instance.client_id = client_id;
            instance.client_secret = client_secret;
            instance.secret_in_body = secret_in_body;
        }
		return instance;
	}

    public boolean handleAuthenticationResponse(String url, OnApiRequestListener listener) throws Exception {
        // A plain prefix test: any URL that starts with redirect_uri, including one with an extra
        // path or query, is taken as the redirect.
        if ( !url.startsWith(redirect_uri) ) {
            // this is not our URL, so we let the webView treat this normally
            return false;
        }

        // The error check comes first, so a redirect carrying both error and code throws instead
        // of exchanging.
        String errorMessage = getErrorFromUrl( url );
        if ( errorMessage != null ) {
            throw new Exception(errorMessage);
        }

        String code = getCodeFromUrl( url );
        // A redirect with neither code nor error returns false, and the WebView then loads it
        // normally.
        if ( code == null ) {
            return false;
        }

        LoadWebUrlAsyncTask task = new LoadWebUrlAsyncTask();
        // The task gets the same secret_in_body flag as the token request built below.
        task.secret_in_body = secret_in_body;
        task.setOnWebRequestCallback(listener);
        task.execute(new WebApiRequest[]{new GenericRetrieveOAuth2TokenRequest(
                this.token_uri, this.client_id, this.client_secret, this.redirect_uri,
                code, this.secret_in_body, this.context)});
        // True tells the caller the redirect was consumed; the outcome arrives later through the
        // listener.
        return true;
    }
	
}
