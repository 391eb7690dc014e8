/*
 * Picasso Downloader that fetches each image URI with a fresh Apache DefaultHttpClient. load sets
 * timeouts and disables redirects, and moves any user:password in the URI into credentials. It
 * splits "::HDR::"-delimited name=value pairs off the end of the URL into request headers, then
 * executes a GET. The response body stream is returned, or a ResponseException is thrown for
 * status 300 or above, which includes every redirect. Apart from the timeouts and the plainHttp
 * flag, nothing is kept between calls, and shutdown does nothing.
 */
package com.galnono.common.common;

import android.content.Context;
import android.net.Uri;

import com.galnono.common.IHUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpDownloader implements com.squareup.picasso.Downloader
{
    private static final Object lock = new Object();
    /**
     * This is only assigned here, so load always takes the branch that builds an explicit scheme
     * registry.
     */
    private boolean plainHttp = false;
    /**
     * 15 seconds each for connecting and for waiting on socket reads.
     */
    private int connectTimeoutMs = 15 * 1000;
    private int readTimeoutMs = 15 * 1000;

    public HttpDownloader(Context context)
    {
        // Nothing to do
    }

    @Override
    public com.squareup.picasso.Downloader.Response load(Uri uri, int networkPolicy) throws IOException {
        DefaultHttpClient client;

        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, connectTimeoutMs);
        HttpConnectionParams.setSoTimeout(params, readTimeoutMs);
        // With redirects off, a 3xx reply reaches the status check below and is reported as a
        // failure.
        params.setParameter("http.protocol.handle-redirects", false);

        if (!plainHttp) {
            try {
                // HTTP is registered on port 80 and HTTPS on port 443. If building this client
                // throws, load falls back to a plain default client with the same parameters.
                SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sf, 443));

                ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

                client = new DefaultHttpClient(ccm, params);
            } catch (Exception e) {
                e.printStackTrace();
                client = new DefaultHttpClient(params);
            }
        } else {
            client = new DefaultHttpClient(params);
        }

        if (uri.getUserInfo() != null && !uri.getUserInfo().equals("")) {
            try {
                String[] userInfo = uri.getUserInfo().split(":", 2);
                uri = Uri.parse(uri.toString().replace(uri.getUserInfo() + "@", ""));
                client.getCredentialsProvider().setCredentials(new AuthScope(null, -1), new UsernamePasswordCredentials(userInfo[0], userInfo[1]));
            } catch (Exception e) {
                throw new com.squareup.picasso.Downloader.ResponseException("Error setting authentication information", networkPolicy, 499);
            }
        }

        // Extra request headers are appended to the URL, each one after a "::HDR::" marker
        HttpGet get;
        String urlWithHeaders = uri.toString();
        String delim = "::HDR::";
        int hdrPos = urlWithHeaders.indexOf(delim);
        if (hdrPos > 0){
            String headersString = urlWithHeaders.substring(hdrPos + delim.length());
            String urlString = urlWithHeaders.substring(0, hdrPos);
            get = new HttpGet(urlString);
            String[] headers = headersString.split(delim);
            for (String hdr : headers) {
                // A limit of 2 keeps any later '=' inside the value. An entry with no '=' makes
                // split[1] throw, and that header is just skipped.
                String[] split = hdr.split("=", 2);
                IHUtils.logWarn("HttpClientDownloader", "Adding headre " + split[0]);
                try{
                    get.addHeader(split[0], split[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            get = new HttpGet(urlWithHeaders);
        }
        HttpResponse response = client.execute(get);
        int responseCode = response.getStatusLine().getStatusCode();

        // Connections are released only on failure. On success they stay open because the returned
        // stream still reads from them.
        if (responseCode >= 300) {
            client.getConnectionManager().shutdown();
            throw new com.squareup.picasso.Downloader.ResponseException(responseCode + " " + response.getStatusLine().getReasonPhrase(), networkPolicy, responseCode);
        }

        // false marks the response as not from cache. The length is whatever the entity reports.
        return new com.squareup.picasso.Downloader.Response(response.getEntity().getContent(), false, response.getEntity().getContentLength());
    }

    @Override
    public void shutdown() {
    }
}
