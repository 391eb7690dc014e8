/*
 * Recognises a fixed OAuth2 redirect URL and exchanges its authorization code for a token.
 * register creates the shared instance with a context and must run before getInstance, which
 * otherwise returns null. The response handler ignores URLs outside the redirect prefix and turns
 * an error parameter into an exception. It also rejects a code whose state parameter differs from
 * the one stored by the code request. Only then does it start a background token request, passing
 * the given listener to it.
 */
package com.dalbevio.android.oauth2;

import android.content.Context;
import android.net.Uri;

import com.dalbevio.android.oauth2.tasks.LoadWebUrlAsyncTask;
import com.dalbevio.android.oauth2.tasks.OnApiRequestListener;
import com.dalbevio.myfox.requests.GetMyFoxCodeRequest;
import com.dalbevio.myfox.requests.RetrieveOAuth2TokenRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Helper for the Myfox OAuth2 redirect URL.
 */
public class WebApiHelper {

    private static WebApiHelper instance;
    private final Context context;
	
	private WebApiHelper(Context context) {
		// A null context is rejected with InvalidParameterException, so register fails and the
		// previous instance stays.
		if ( context == null ) {
			throw new InvalidParameterException();
		}
		this.context = context;
	}

    private String getCodeFromUrl(String url) {
        try {
            // Parses the URL's query and returns the first "code" value, so "x?code=abc&state=s"
            // gives "abc". A malformed URL or a missing parameter gives null.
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

	public static WebApiHelper getInstance() {
		// Null until register has been called.
		return instance;
	}

    public static void register(Context context) {
		// Each call replaces the shared instance, so the context from the latest call is the one
		// used for token requests.
		instance = new WebApiHelper(context);
	}

    public boolean handleMyfoxAuthenticationResponse(String url, OnApiRequestListener listener) throws Exception {
        // Any URL starting with this fixed prefix is treated as the redirect.
        if ( !url.startsWith("http://dashboard.example") ) {
            // this is not our URL, so we let the webView treat this normally
            return false;
        }

        // The error check runs before the code and state checks, so an error parameter always
        // throws.
        String errorMessage = getErrorFromUrl( url );
        if ( errorMessage != null ) {
            throw new Exception(errorMessage);
        }

        String code = getCodeFromUrl( url );
        // A redirect without a code returns false before state is checked, and the WebView loads
        // it normally.
        if ( code == null ) {
            return false;
        }
        // A code is taken only with the state of this app's own request, not one that another page
        // sends the browser back with.
        if ( !GetMyFoxCodeRequest.state.equals(Uri.parse(url).getQueryParameter("state")) ) {
            // A missing state parameter yields null from getQueryParameter, which fails the
            // comparison and lands here as well.
            throw new Exception("state mismatch");
        }

        LoadWebUrlAsyncTask task = new LoadWebUrlAsyncTask();
        task.setOnWebRequestCallback( listener);
        task.execute(new WebApiRequest[]{new RetrieveOAuth2TokenRequest(this.context, code)});
        // True tells the caller the redirect was consumed; the token response comes later through
        // the listener.
        return true;
    }

	
}
