/*
 * Sends requests to the Heima server and wraps each reply's status code and body in a
 * HeimaResponse. Every request method follows one pattern: build the URL from getServerUrl plus a
 * fixed path, add headers, form-encode any parameters into the body, execute, read status and
 * body, and close the client in finally. activateCodeId, addConfig, removeConfig, getAllConfigs
 * and updateAccountInfo add an Authorization header built from the token held by the application's
 * IHMain; login, register and sendActivationMail send none. Any exception inside the try yields
 * null, while HTTP error statuses come back as ordinary HeimaResponse objects, so callers must
 * handle both.
 */
package com.galnono.common.config2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galnono.common.IHUtils;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * API Client for Heima Objects API
 */
public class HeimaApiClient {

    /**
     * Log tag used by the methods that log through Log.e and IHUtils.
     */
    private final static String TAG = "IHHeimaAPIClient";

    public static HeimaResponse activateCodeId(Activity act, Context ctx, String codeId) {
        // The application context must be a GalnoNoApplication; this cast sits before the try, so
        // a wrong type throws ClassCastException to the caller instead of producing null.
        IHMain ihMain = ((GalnoNoApplication) ctx.getApplicationContext()).getIhMain();

        // A fresh client is built for each call and closed in the finally block; no client is
        // shared between calls.
        IHHttpClient httpclient = new IHHttpClient(10000, false, true);
        int statusCode;
        String body;
        try {
            String addUrl = getServerUrl(ctx) + "/codeID/activate";
            // The Authorization header below is "Bearer " plus the IHMain token; a null token is
            // concatenated as the literal text Bearer null.
            HttpPost httppost = new HttpPost(addUrl);

            // query headers
            httppost.addHeader("Authorization", "Bearer " + ihMain.getHeimaToken());
            httppost.addHeader("os", IHUtils.describeAndroidVersion());
            httppost.addHeader("browser", "GalnoNo");

            // body
            List<NameValuePair> bodyParams = new ArrayList<>();
            bodyParams.add(new BasicNameValuePair("codeID", codeId));
            // The parameters are URL-encoded by UrlEncodedFormEntity, read back as a string and
            // rewrapped in a StringEntity; for a code ID of "A B" the body reads codeID=A+B.
            String paramsStr = EntityUtils.toString(new UrlEncodedFormEntity(bodyParams));
            StringEntity paramEntity = new StringEntity(paramsStr);
            httppost.setEntity(paramEntity);
            // StringEntity on its own declares plain text, so this header is what marks the body
            // as form-encoded for the server.
            httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");

            // SEND
            HttpResponse httpResponse = httpclient.execute(httppost);
            // Any status, including 4xx and 5xx, is returned to the caller; only a thrown
            // exception leads to null.
            statusCode = httpResponse.getStatusLine().getStatusCode();
            // UTF-8 is used only when the reply declares no charset of its own.
            body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            return new HeimaResponse(statusCode, body);

        } catch (Exception e) {
            // Network failures, encoding errors and a missing response entity all end here; the
            // caller receives null and the cause is only logged.
            Log.e(TAG, "Unable to create new conf", e);
            return null;
        } finally {
            // Runs after the return value is built and on the exception path, so the client is
            // closed whether the call succeeds or fails.
            httpclient.close();
        }
    }

    /**
     * Sends name, data and override as form fields to /config/mobile/add; override is sent as the
     * text "true" or "false".
     */
    public static HeimaResponse addConfig(Activity act, Context ctx, String confStr, String confName, boolean override) {
        IHMain ihMain = ((GalnoNoApplication) ctx.getApplicationContext()).getIhMain();

        IHHttpClient httpclient = new IHHttpClient(10000, false, true);
        int statusCode;
        String body;
        try {
            String addUrl = getServerUrl(ctx) + "/config/mobile/add";
            HttpPost httppost = new HttpPost(addUrl);

            // query headers
            httppost.addHeader("Authorization", "Bearer " + ihMain.getHeimaToken());
            httppost.addHeader("os", IHUtils.describeAndroidVersion());
            httppost.addHeader("browser", "GalnoNo");

            // body
            List<NameValuePair> bodyParams = new ArrayList<>();
            bodyParams.add(new BasicNameValuePair("name", confName));
            bodyParams.add(new BasicNameValuePair("data", confStr));
            bodyParams.add(new BasicNameValuePair("override", String.valueOf(override)));
            String bodyStr = EntityUtils.toString(new UrlEncodedFormEntity(bodyParams));
            StringEntity bodyEntity = new StringEntity(bodyStr);
            httppost.setEntity(bodyEntity);
            httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");

            // SEND
            HttpResponse httpResponse = httpclient.execute(httppost);
            statusCode = httpResponse.getStatusLine().getStatusCode();
            body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            return new HeimaResponse(statusCode, body);

        } catch (Exception e) {
            Log.e(TAG, "Unable to create new conf", e);
            return null;
        } finally {
            httpclient.close();
        }
    }

    /**
     * Same request shape as addConfig with only the name field, posted to /config/mobile/remove.
     */
    public static HeimaResponse removeConfig(Activity act, Context ctx, String confName) {
        IHMain ihMain = ((GalnoNoApplication) ctx.getApplicationContext()).getIhMain();

        IHHttpClient httpclient = new IHHttpClient(10000, false, true);
        int statusCode;
        String body;
        try {
            String removeUrl = getServerUrl(ctx) + "/config/mobile/remove";
            HttpPost httppost = new HttpPost(removeUrl);

            // query headers
            httppost.addHeader("Authorization", "Bearer " + ihMain.getHeimaToken());
            httppost.addHeader("os", IHUtils.describeAndroidVersion());
            httppost.addHeader("browser", "GalnoNo");

            // body
            List<NameValuePair> bodyParams = new ArrayList<>();
            bodyParams.add(new BasicNameValuePair("name", confName));
            String paramsStr = EntityUtils.toString(new UrlEncodedFormEntity(bodyParams));
            StringEntity paramEntity = new StringEntity(paramsStr);
            httppost.setEntity(paramEntity);
            httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");

            // SEND
            HttpResponse httpResponse = httpclient.execute(httppost);
            statusCode = httpResponse.getStatusLine().getStatusCode();
            body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            return new HeimaResponse(statusCode, body);

        } catch (Exception e) {
            Log.e(TAG, "Unable to create new conf", e);
            return null;
        } finally {
            httpclient.close();
        }
    }

    /**
     * Fetches all stored configs with a GET to /config/mobile/all; the request has no body, so no
     * Content-Type is set, and the reply body is returned unparsed.
     */
    public static HeimaResponse getAllConfigs(Activity act, Context ctx) {
        IHMain ihMain = ((GalnoNoApplication) ctx.getApplicationContext()).getIhMain();

        IHHttpClient heimaClient = new IHHttpClient(30000, false, true);
        int statusCode;
        String body;
        try {
            String url = getServerUrl(ctx) + "/config/mobile/all";
            HttpGet httpGet = new HttpGet(url);
            httpGet.addHeader("Authorization", "Bearer " + ihMain.getHeimaToken());
            httpGet.addHeader("os", IHUtils.describeAndroidVersion());
            httpGet.addHeader("browser", "GalnoNo");

            HttpResponse httpResponse = heimaClient.execute(httpGet);
            statusCode = httpResponse.getStatusLine().getStatusCode();
            body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            return new HeimaResponse(statusCode, body);

        } catch (Exception e) {
            Log.e(TAG, "Unable to create new conf", e);
            return null;
        } finally {
            heimaClient.close();
        }
    }

    /**
     * Holder for one reply: the HTTP status code and the decoded body text. It is only created
     * after the whole body has been read.
     */
    public static class HeimaResponse {
        public int statusCode;
        public String body;

        public HeimaResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }
    }

    /**
     * Posts the caller's parameter list unchanged to /user/mobileAppInfos with the same headers as
     * the config calls; the caller chooses the field names.
     */
    public static HeimaResponse updateAccountInfo(Context ctx, List<NameValuePair> params) {
        IHMain ihMain = ((GalnoNoApplication) ctx.getApplicationContext()).getIhMain();
        
        IHHttpClient heimaClient = new IHHttpClient(30000, false, true);
        int statusCode;
        String body;
        try {
            String url = getServerUrl(ctx) + "/user/mobileAppInfos";
            HttpPost heimaReq = new HttpPost(url);

            // query headers
            heimaReq.addHeader("Authorization", "Bearer " + ihMain.getHeimaToken());
            heimaReq.addHeader("os", IHUtils.describeAndroidVersion());
            heimaReq.addHeader("browser", "GalnoNo");

            // query body
            String bodyStr = EntityUtils.toString(new UrlEncodedFormEntity(params));
            // An empty parameter list yields an empty body.
            StringEntity bodyEntity = new StringEntity(bodyStr);
            heimaReq.setEntity(bodyEntity);
            heimaReq.addHeader("Content-Type", "application/x-www-form-urlencoded");

            HttpResponse httpResponse = heimaClient.execute(heimaReq);
            statusCode = httpResponse.getStatusLine().getStatusCode();
            body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            return new HeimaResponse(statusCode, body);

        } catch (Exception e) {
            Log.e(TAG, "Unable to update account", e);
            return null;
        } finally {
            heimaClient.close();
        }
    }

    /**
     * Sends no Authorization, os or browser header. Like the token-based calls, this client is
     * closed on every path.
     */
    public static HeimaResponse register(Context ctx, List<NameValuePair> registrationParams) {
        ((GalnoNoApplication) ctx.getApplicationContext()).getIhMain();
        
        IHHttpClient heimaClient = new IHHttpClient(30000, false, true);
        int statusCode;
        String body;
        try {
            // Posts the registration fields as given to /auth/register; the reply is returned
            // whatever its status, for the caller to interpret.
            String regUrl = getServerUrl(ctx) + "/auth/register";
            HttpPost heimaReq = new HttpPost(regUrl);

            // query body
            String bodyStr = EntityUtils.toString(new UrlEncodedFormEntity(registrationParams));
            StringEntity bodyEntity = new StringEntity(bodyStr);
            heimaReq.setEntity(bodyEntity);
            heimaReq.addHeader("Content-Type", "application/x-www-form-urlencoded");

            // Parse response
            HttpResponse httpResponse = heimaClient.execute(heimaReq);
            statusCode = httpResponse.getStatusLine().getStatusCode();
            body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            return new HeimaResponse(statusCode, body);

        } catch (Exception e) {
            IHUtils.logError(TAG, "Error logging in...", e);
            return null;
        } finally {
            heimaClient.close();
        }
    }

    /**
     * Never touches IHMain, so no stored token is needed; it posts the caller's credentials with
     * only the os and browser headers.
     */
    public static HeimaResponse login(Context ctx, List<NameValuePair> loginParams) {

        IHHttpClient heimaClient = new IHHttpClient(30000, false, true);
        int statusCode;
        String body;

        try {
            // The mobile=true query parameter travels in the URL, separate from the form body.
            String loginUrl = getServerUrl(ctx) + "/auth/login?mobile=true";
            HttpPost heimaReq = new HttpPost(loginUrl);

            // query headers
            heimaReq.addHeader("os", IHUtils.describeAndroidVersion());
            heimaReq.addHeader("browser", "GalnoNo");

            // query body
            String bodyStr = EntityUtils.toString(new UrlEncodedFormEntity(loginParams));
            StringEntity bodyEntity = new StringEntity(bodyStr);
            heimaReq.setEntity(bodyEntity);
            heimaReq.addHeader("Content-Type", "application/x-www-form-urlencoded");

            // Parse response
            HttpResponse httpResponse = heimaClient.execute(heimaReq);
            statusCode = httpResponse.getStatusLine().getStatusCode();
            body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            return new HeimaResponse(statusCode, body);

        } catch (Exception e) {
            // Unlike the other methods, only the exception's text is logged here through
            // logErrorMessage, not the exception itself.
            IHUtils.logErrorMessage(TAG, "Error logging in... " + e);
            return null;
        } finally {
            heimaClient.close();
        }
    }

    /**
     * Posts a single email field to /auth/activation-mail without Authorization, os or browser
     * headers.
     */
    public static HeimaResponse sendActivationMail(Context ctx, String email) {
        ((GalnoNoApplication) ctx.getApplicationContext()).getIhMain();

        IHHttpClient mailSender = new IHHttpClient(30000, false, true);
        int statusCode;
        String body;

        try {
            String regUrl = getServerUrl(ctx) + "/auth/activation-mail";
            HttpPost activationMail = new HttpPost(regUrl);

            // query body
            List<NameValuePair> registrationParams = new ArrayList<>();
            registrationParams.add(new BasicNameValuePair("email", email));
            // Same encode, read back and rewrap sequence as the other POSTs, written as one
            // expression.
            activationMail.setEntity(new StringEntity(EntityUtils.toString(new UrlEncodedFormEntity(registrationParams))));
            activationMail.addHeader("Content-Type", "application/x-www-form-urlencoded");

            // Parse response
            HttpResponse httpResponse = mailSender.execute(activationMail);
            statusCode = httpResponse.getStatusLine().getStatusCode();
            body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            return new HeimaResponse(statusCode, body);

        } catch (Exception e) {
            IHUtils.logError(TAG, "Error logging in...", e);
            return null;
        } finally {
            mailSender.close();
        }
    }

    /**
     * Chooses the base URL on every call from the BETA_SERVER flag in the default shared
     * preferences, so a changed flag applies to the next request. An absent flag counts as false
     * and selects the non-test address.
     */
    public static String getServerUrl(Context ctx) {
        ((GalnoNoApplication) ctx.getApplicationContext()).getIhMain();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean testServer = settings.getBoolean("BETA_SERVER", false);
        return testServer ? "https://configdev.vendor.example/api/v1" : "https://account.vendor.example/api/v1";
    }

}
