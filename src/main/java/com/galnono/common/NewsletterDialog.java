/*
 * Shows a dialog that collects an email and a first name and signs the user up to a newsletter
 * over HTTP. onCreate builds the themed view and wires the submit button to an asynchronous task.
 * The task's pre-step swaps the buttons for a progress bar, and its background step calls
 * sendSubscribe, which posts the form and sets subscribeOk. Its post-step then either restores the
 * buttons or records NL_SUBSCRIBED and dismisses the dialog. subscribeOk is the only state passed
 * from the request to the result handling.
 */
package com.galnono.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class NewsletterDialog extends AlertDialog {
    private static final int sdkVersion = Build.VERSION.SDK_INT;

    EditText emailField = null;
    EditText nameField = null;
    ProgressBar progressBar = null;
    Button submitButton = null;
    TextView cancelText = null;
    /**
     * Written by sendSubscribe and read back as the task result; nothing resets it to false, so
     * once a send succeeds it stays true for this dialog.
     */
    private boolean subscribeOk = false;

    public NewsletterDialog(Context context) {
        super(context);
    }

    private void sendSubscribe() {
        IHHttpClient httpClient = new IHHttpClient(10000, false, false);
        HttpPost request = new HttpPost("https://www.newsletter.example/nl-subscribe");
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        String email = emailField.getText().toString();
        String name = nameField.getText().toString();
        // The language setting picks the list language: "auto" falls back to the device locale,
        // only "fr" and "it" are passed through, and any other value, such as "de", is sent as
        // "en".
        String lang = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("APP_LANGUAGE", "auto");
        if (lang.equals("auto"))
            lang = Locale.getDefault().getLanguage();
        String slang = "en";
        if (lang.equals("fr")) slang = "fr";
        else if (lang.equals("it")) slang = "it";
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("fname", name));
        // The last name is always sent empty, since the dialog reads only one name field.
        nameValuePairs.add(new BasicNameValuePair("lname", ""));
        nameValuePairs.add(new BasicNameValuePair("slang", slang));
        nameValuePairs.add(new BasicNameValuePair("src", "android"));

        try {
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (Exception e) {
            // If the form cannot be encoded, the error is only logged and the request is still
            // sent without a body.
            IHUtils.logWarnWithError("IH_NewsLetter", "Could not pass post data", e);
        }
        String responseBody = null;
        try {
            // Failures are logged and leave subscribeOk false; the response is only logged. The
            // client is closed in every case.
            try {
                responseBody = httpClient.executeForResponse(request);
                // Success here means only that executeForResponse returned without throwing; the
                // response body is not checked.
                subscribeOk = true;
            } catch (Exception e) {
                IHUtils.logError("IH_NewsLetter", "Error during myfox auth", e);
            }
        } finally {
            httpClient.close();
        }
        IHUtils.logDebug("IH_NewsLetter", "sendSubscribe: rep : "+responseBody);
    }

    public void dismiss() {
        super.dismiss();
    }

    public void onCreate(Bundle savedInstanceState) {
        IHMain main = ((GalnoNoApplication)getContext().getApplicationContext()).getIhMain();
        // The theme, title and inflated view are set before super.onCreate, which builds the alert
        // layout from them; the findViewById calls below work only after that.
        setInverseBackgroundForced(main.mCurTheme.isInverted());
        setCancelable(true);
        setTitle(getContext().getResources().getString(ResourceIds.StringIds.dialog_newsletter_title));
        int id = ResourceIds.LayoutIds.dialog_newsletter;
        // Inflated with a null parent, because the dialog supplies the container through setView.
        LinearLayout main_layout = (LinearLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(id, null);
        setView(main_layout);

        super.onCreate(savedInstanceState);

        ((TextView) findViewById(ResourceIds.ViewIds.text)).setTextColor(main.mCurTheme.getTextColor());

        cancelText = (TextView) findViewById(ResourceIds.ViewIds.to_cancel);
        cancelText.setTextColor(main.mCurTheme.getTextColor());
        emailField = (EditText)findViewById(ResourceIds.ViewIds.email);
        nameField = (EditText)findViewById(ResourceIds.ViewIds.name);
        progressBar = (ProgressBar)findViewById(ResourceIds.ViewIds.progressBarSubmit);
        submitButton = (Button)findViewById(ResourceIds.ViewIds.submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (new IHAsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        // Hiding submit and cancel while the request runs keeps a second request
                        // from being started until a failure shows them again.
                        submitButton.setVisibility(View.GONE);
                        cancelText.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        Log.d("IH_NewsLetter", "onPreExecute");
                    }

                    protected Boolean doInBackground(Void... none) {
                        Log.d("IH_NewsLetter", "doInBackground");
                        sendSubscribe();
                        // The user is marked subscribed and the dialog closes only when the
                        // request succeeded.
                        return subscribeOk;
                    }

                    protected void onPostExecute(Boolean nothing) {
                        Log.d("IH_NewsLetter", "onPostExecute");
                        // The parameter carries the success flag returned by doInBackground. On
                        // false the form is shown again for another attempt, and the typed values
                        // are kept.
                        if (!nothing) {
                            submitButton.setVisibility(View.VISIBLE);
                            cancelText.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            return;
                        }

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor edit = prefs.edit();
                        // Written synchronously with commit before dismissing, so NL_SUBSCRIBED is
                        // already set by the time the dialog is gone.
                        edit.putBoolean("NL_SUBSCRIBED", true);
                        edit.commit();

                        dismiss();
                    }
                }).launch();
            }
        });
    }

    public void show() {
        super.show();
    }
}
