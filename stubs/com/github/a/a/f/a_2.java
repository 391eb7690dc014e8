// Stand-in for an obfuscated OAuth 1.0a library's service (com.github.a.a.f.a_2):
// a() gets a request token, a(token) gives the user authorisation URL, a(token, verifier)
// trades the authorised request token for an access token. Token requests are POSTs signed with
// HMAC-SHA1 (RFC 5849), the OAuth parameters in the Authorization header.
package com.github.a.a.f;

import android.util.Base64;

import com.github.a.a.a.a.b_2;
import com.github.a.a.e.d_2;
import com.github.a.a.e.e;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class a_2 {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final b_2 mProvider;
    private final String mKey;
    private final String mSecret;
    private final String mCallback;

    public a_2(b_2 provider, String consumerKey, String consumerSecret, String callbackUrl) {
        mProvider = provider;
        mKey = consumerKey;
        mSecret = consumerSecret;
        mCallback = callbackUrl;
    }

    public e a() throws IOException {
        Map<String, String> params = new TreeMap<String, String>();
        params.put("oauth_callback", mCallback != null ? mCallback : "oob");
        Map<String, String> reply = tokenRequest(mProvider.i(), params, "");
        return new e(reply.get("oauth_token"), reply.get("oauth_token_secret"));
    }

    public String a(e requestToken) {
        return mProvider.a(requestToken);
    }

    public d_2 a(e requestToken, String verifier) throws IOException {
        Map<String, String> params = new TreeMap<String, String>();
        params.put("oauth_token", requestToken.a());
        params.put("oauth_verifier", verifier);
        Map<String, String> reply = tokenRequest(mProvider.j(), params, requestToken.b());
        return new d_2(reply.get("oauth_token"), reply.get("oauth_token_secret"));
    }

    private Map<String, String> tokenRequest(String endpoint, Map<String, String> oauth, String tokenSecret)
            throws IOException {
        oauth.put("oauth_consumer_key", mKey);
        oauth.put("oauth_nonce", Long.toHexString(RANDOM.nextLong()) + Long.toHexString(System.nanoTime()));
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        oauth.put("oauth_version", "1.0");
        oauth.put("oauth_signature", sign("POST", endpoint, oauth, tokenSecret));

        StringBuilder header = new StringBuilder("OAuth ");
        for (Map.Entry<String, String> p : oauth.entrySet()) {
            if (header.length() > 6) {
                header.append(", ");
            }
            header.append(encode(p.getKey())).append("=\"").append(encode(p.getValue())).append('"');
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", header.toString());
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(0);
            conn.getOutputStream().close();
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String body = in != null ? read(in) : "";
            if (status >= 400) {
                throw new IOException("Token request to " + endpoint + " failed: HTTP " + status + " " + body);
            }
            Map<String, String> reply = parseForm(body);
            if (!reply.containsKey("oauth_token")) {
                throw new IOException("No oauth_token in the answer of " + endpoint + ": " + body);
            }
            return reply;
        } finally {
            conn.disconnect();
        }
    }

    // Signature base string: method & URL without query & sorted parameters (OAuth and query ones).
    private String sign(String method, String endpoint, Map<String, String> oauth, String tokenSecret)
            throws IOException {
        URL url = new URL(endpoint);
        List<String[]> pairs = new ArrayList<String[]>();
        for (Map.Entry<String, String> p : oauth.entrySet()) {
            pairs.add(new String[]{encode(p.getKey()), encode(p.getValue())});
        }
        if (url.getQuery() != null) {
            for (Map.Entry<String, String> p : parseForm(url.getQuery()).entrySet()) {
                pairs.add(new String[]{encode(p.getKey()), encode(p.getValue())});
            }
        }
        // Sorted by encoded name, then by encoded value.
        Collections.sort(pairs, new Comparator<String[]>() {
            @Override
            public int compare(String[] x, String[] y) {
                int c = x[0].compareTo(y[0]);
                return c != 0 ? c : x[1].compareTo(y[1]);
            }
        });
        StringBuilder normalized = new StringBuilder();
        for (String[] pair : pairs) {
            if (normalized.length() > 0) {
                normalized.append('&');
            }
            normalized.append(pair[0]).append('=').append(pair[1]);
        }
        String scheme = url.getProtocol().toLowerCase();
        int port = url.getPort();
        boolean defaultPort = port == -1 || (scheme.equals("http") && port == 80) || (scheme.equals("https") && port == 443);
        String baseUrl = scheme + "://" + url.getHost().toLowerCase() + (defaultPort ? "" : ":" + port)
                + (url.getPath().length() > 0 ? url.getPath() : "/");
        String base = method + "&" + encode(baseUrl) + "&" + encode(normalized.toString());
        String key = encode(mSecret) + "&" + encode(tokenSecret != null ? tokenSecret : "");
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (GeneralSecurityException ex) {
            throw new IOException("Cannot sign the request", ex);
        }
    }

    // Percent-encoding of RFC 3986: all but letters, digits and - . _ ~
    private static String encode(String s) throws UnsupportedEncodingException {
        StringBuilder out = new StringBuilder();
        for (byte b : s.getBytes("UTF-8")) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                out.append(c);
            } else {
                out.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
        }
        return out.toString();
    }

    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : body.trim().split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
