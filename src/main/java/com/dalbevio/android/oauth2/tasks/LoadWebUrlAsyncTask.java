package com.dalbevio.android.oauth2.tasks;

import android.os.AsyncTask;
import android.util.Base64;

import com.dalbevio.android.oauth2.WebApiRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs WebApiRequests over HTTP in the background, one after the other, and reports the body of
 * the last answer (or the first failure) to the listener. A GET sends the parameters in the query
 * string, a POST sends them form-encoded in the body. The request's credentials go in an HTTP
 * Basic header unless secret_in_body is set (the request then carries them as parameters).
 */
public class LoadWebUrlAsyncTask extends AsyncTask<WebApiRequest, Void, String> {

    private static final int TIMEOUT_MS = 20000;

    public boolean secret_in_body = false;

    private OnApiRequestListener listener;
    private Exception error;

    public void setOnWebRequestCallback(OnApiRequestListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) listener.onStartRequest();
    }

    @Override
    protected String doInBackground(WebApiRequest... requests) {
        String response = null;
        try {
            for (WebApiRequest request : requests) {
                response = execute(request);
            }
        } catch (Exception e) {
            error = e;
        }
        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        if (listener == null) return;
        if (error != null) listener.onException(error);
        else listener.onFinishRequest(response);
    }

    private String execute(WebApiRequest request) throws IOException {
        boolean post = "POST".equalsIgnoreCase(request.getHttpMethod());
        URL url = new URL(post ? request.getUrl() : request.getEncodedUrl());
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            con.setRequestMethod(post ? "POST" : "GET");
            con.setRequestProperty("Accept", "application/json");
            if (!secret_in_body && request.getAuthLogin() != null) {
                String creds = request.getAuthLogin() + ":"
                        + (request.getAuthPassword() == null ? "" : request.getAuthPassword());
                con.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString(creds.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            if (post) {
                byte[] body = request.getEncodedParams().getBytes("UTF-8");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                con.setFixedLengthStreamingMode(body.length);
                OutputStream out = con.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            int code = con.getResponseCode();
            InputStream in = (code >= 400) ? con.getErrorStream() : con.getInputStream();
            String text = (in == null) ? "" : readAll(in);
            // An OAuth2 error comes as a JSON body with an error status: hand it on so the caller
            // can read the error; fail only when there is nothing to read.
            if (code >= 400 && text.length() == 0) {
                throw new IOException("HTTP " + code + " from " + request.getUrl());
            }
            return text;
        } finally {
            con.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
            return buf.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
