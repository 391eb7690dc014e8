package com.dalbevio.android.oauth2;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * A web API request: base URL, HTTP verb ("GET" or "POST"), path (setMethod), query or form
 * parameters and optional HTTP Basic credentials. Run by LoadWebUrlAsyncTask. The context
 * argument is not needed by the request itself.
 */
public abstract class WebApiRequest {

    private final String baseUrl;
    private final String httpMethod;
    private String path = "";
    private final List<NameValuePair> params = new ArrayList<NameValuePair>();
    private String authLogin;
    private String authPassword;

    public WebApiRequest(String baseUrl, String httpMethod, Context context) {
        this.baseUrl = baseUrl;
        this.httpMethod = httpMethod;
    }

    /**
     * Sets the path appended to the base URL, e.g. "/oauth2/authorize".
     */
    public void setMethod(String path) {
        this.path = (path == null) ? "" : path;
    }

    public void addParam(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
    }

    public void setAuthLogin(String authLogin) {
        this.authLogin = authLogin;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getAuthLogin() {
        return authLogin;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    /**
     * Base URL and path, without parameters.
     */
    public String getUrl() {
        return baseUrl + path;
    }

    /**
     * Parameters form-encoded in UTF-8, e.g. "code=a%2Fb&grant_type=authorization_code".
     */
    public String getEncodedParams() {
        return URLEncodedUtils.format(params, "UTF-8");
    }

    /**
     * URL with the parameters as query string (appended with "&" if the URL already has one).
     */
    public String getEncodedUrl() {
        String url = getUrl();
        if (params.isEmpty()) return url;
        return url + (url.contains("?") ? "&" : "?") + getEncodedParams();
    }
}
