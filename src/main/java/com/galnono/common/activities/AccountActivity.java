/*
 * Shows the Account screen and lets the user enter a code ID. onCreate fills in the email, a
 * status summary from getStatusText and the web account label. For a licensed user it then
 * replaces the status with the partner account and shows the stored code ID, the optional days
 * remaining and a renew button; for a user who is not premium it shows an add button. Either
 * button disables itself and opens a CodeIdDialog, and dismissing the dialog passes the entered
 * code to verifyCodeId. verifyCodeId either re-enables the button on empty input or sends the code
 * in an IHAsyncTask and, on success, stores the returned data and restarts the app.
 */
package com.galnono.common.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.config.LicenseManager;
import com.galnono.common.config2.CodeIdDialog;
import com.galnono.common.config2.HeimaApiClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account screen.
 *
 * See activity_account.xml for content.
 */
public class AccountActivity extends BaseActivity {

    /**
     * Assigned in onCreate; it supplies the default logo resource and the email shown.
     */
    private IHMain main;
    private int devTapCount = 0;

    /**
     * Set to this in onCreate; the dialog listeners and async callbacks use it as the context for
     * dialogs, toasts, the API call and the restart.
     */
    Activity activity = null;
    /**
     * Holds whichever add or renew button was wired last. A click disables it, and verifyCodeId
     * re-enables it on empty input or as soon as a response is handled.
     */
    Button addCodeIdButton = null;

    /**
     * Display subscription status.
     *
     * @return Subscription text.
     */
    public String getStatusText() {
        // Checks the four license sources in a fixed order (old pro, subscription, other platform,
        // Stripe) and joins the label of each active one with a comma and a space. For example, an
        // old pro version with an active subscription gives the pro label, then ", ", then the
        // premium label. When none is active, the free label is returned.
        String status = "";
        if (LicenseManager.getInstance().isOldProVersion()) {
            if (status != "") // NOSONAR
                status += ", " + this.getResources().getString(R.string.status_pro_verison);
            else
                status = this.getResources().getString(R.string.status_pro_verison);
        }
        if (LicenseManager.getInstance().isSubscribed()) {
            if (status != "") // NOSONAR
                status += ", " + this.getResources().getString(R.string.status_premium_and);
            else
                status = this.getResources().getString(R.string.status_premium_and);
        }
        if (LicenseManager.getInstance().isOtherPlatformValid()) {
            if (status != "") // NOSONAR
                status += ", " + this.getResources().getString(R.string.status_premium_ios);
            else
                status = this.getResources().getString(R.string.status_premium_ios);
        }
        if (LicenseManager.getInstance().hasStripeLicense()) {
            if (status != "") // NOSONAR
                status += ", " + this.getResources().getString(R.string.status_premium_stripe);
            else
                status = this.getResources().getString(R.string.status_premium_stripe);
        }
        if (status == "") // NOSONAR
            status = this.getResources().getString(R.string.status_free);
        return status;
    }

    public void verifyCodeId(String codeId) {
        // Null or empty input, as after a cancel, sends no request. The button is re-enabled here
        // because the click handler disabled it before opening the dialog.
        if(codeId == null || codeId.equals("") ) {
            if(addCodeIdButton != null) addCodeIdButton.setEnabled(true);
            return ;
        }

        IHAsyncTask asyncApi = new IHAsyncTask()
        {
            // Called from doInBackground; it only passes the captured code to activateCodeId and
            // returns whatever response comes back, possibly null.
            protected HeimaApiClient.HeimaResponse requestCodeId(Void... params) {
                return HeimaApiClient.activateCodeId(
                            activity,
                            getApplicationContext(),
                            codeId
                        );
            }

            protected void handleResponse(HeimaApiClient.HeimaResponse response) {
                // Re-enabled first, so the button is usable again whatever the outcome below,
                // including a parse failure.
                if(addCodeIdButton != null) addCodeIdButton.setEnabled(true);

                TypeReference<HashMap<String,Object>> typeRef = new TypeReference<HashMap<String,Object>>() {};
                try
                {
                    Map<String,Object> map;
                    if(response == null) {
                        Toast.makeText(activity, getResources().getString(R.string.msg_error_unknown), Toast.LENGTH_LONG).show();
                    }
                    else if(response.statusCode == 200) {
                        // A 200 body is parsed into a map, and both codeID and codeIDPartner must
                        // be present. If either is missing, the generic error is shown and nothing
                        // is stored.
                        map = IHUtils.createMapper().readValue(response.body, typeRef);
                        if(map.get("codeID") == null || map.get("codeIDPartner") == null) {
                            Toast.makeText(activity, getResources().getString(R.string.msg_error_unknown), Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The nested maps are wrapped back into JSONObjects only so they can
                            // be serialized as JSON strings for storage.
                            JSONObject codeID = new JSONObject((Map) map.get("codeID"));
                            JSONObject codeIDPartner = new JSONObject((Map) map.get("codeIDPartner"));

                            IHUtils.storeCodeIds(getApplicationContext(), codeID.toString(), codeIDPartner.toString());
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = settings.edit();
                            // Resets this counter preference to 0 once the code IDs are stored;
                            // apply() queues the write before the restart below.
                            editor.putInt("PREF_POPCODEIDWARNING_DISPLAY_NB", 0);
                            editor.apply();
                            ((GalnoNoApplication) activity.getApplicationContext()).getIhMain();
                            IHUtils.restartApp(activity);
                        }
                    } else {
                        // Any other status is parsed for a message field. A message beginning with
                        // error.invalidCodeID is replaced by the localized invalid-code text, and
                        // any other message is shown exactly as received.
                        map = IHUtils.createMapper().readValue(response.body, typeRef);
                        if(map.get("message") == null) {
                            Toast.makeText(activity, getResources().getString(R.string.msg_error_unknown), Toast.LENGTH_LONG).show();
                        }
                        else {
                            String errorMsg = (String) map.get("message");
                            if (errorMsg.startsWith("error.invalidCodeID"))
                                errorMsg = getResources().getString(R.string.signup_codeID_invalid);
                            Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (IOException e) {
                    // A parse failure is logged and shows the generic error. The button has
                    // already been re-enabled.
                    e.printStackTrace();
                    Toast.makeText(activity, getResources().getString(R.string.msg_error_unknown), Toast.LENGTH_LONG).show();
                }
            }

            // The task is raw, so the erased callbacks forward to the typed handlers.
            @Override
            protected Object doInBackground(Object[] params) {
                return requestCodeId((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResponse((HeimaApiClient.HeimaResponse) result);
            }
        };
        // Launched with an empty parameter array; the code is captured from the enclosing method
        // instead.
        asyncApi.launch(new Void[0]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);

        final Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        this.mKioskAllowBack = true;

        // Must be assigned before the logo and email below read from main.
        main = ((GalnoNoApplication) this.getApplicationContext()).getIhMain();
        activity = this;
        setTitle(R.string.menu_account);

        final ImageView logo = findViewById(R.id.logo);
        logo.setImageResource(main.aboutScreen_getImageResource());

        final TextView emailTitle = findViewById(R.id.emailTitle);
        emailTitle.setText(this.getResources().getString(R.string.email) + " : ");

        final TextView email = findViewById(R.id.email);
        email.setText(main.getEmail());

        final TextView status_title = findViewById(R.id.statusTitle);
        status_title.setText(this.getResources().getString(R.string.status) + " : ");

        final TextView status = findViewById(R.id.status);
        status.setText(getStatusText());

        String wsihTitle = this.getResources().getString(R.string.account_service_galnono);
        final TextView webTitle = findViewById(R.id.webTitle);
        webTitle.setText(wsihTitle + " : ");
        final TextView web = findViewById(R.id.web);
        web.setText("https://account.example/app");

        // For a licensed user, the stored code-ID data replaces the status: the title becomes the
        // subscription label and the value shows the partner's account field.
        if(LicenseManager.getInstance().isLicensed()) {
            String codeId = null, partnerUrl = null;
            JSONObject codeIDData = LicenseManager.getInstance().getCodeIdData();
            // On a JSONException, the code and partner values stay null and the rows below are
            // still shown.
            try {
                JSONObject codeID = codeIDData.getJSONObject("codeID");
                JSONObject codeIDPartner = codeIDData.getJSONObject("codeIDPartner");
                partnerUrl = codeIDPartner.getString("account");
                codeId = codeID.getString("uid");
            } catch(JSONException e) {
                e.printStackTrace();
            }
            // When no partner logo loads, the logo from main set above is kept.
            Bitmap logoBitmap = LicenseManager.getInstance().loadLogo();
            if(logoBitmap != null)
                logo.setImageBitmap(logoBitmap);
            status_title.setText(R.string.account_codeID_subscription);
            status.setText(partnerUrl);
            String cidTitle = "CodeID";
            final TextView codeIDTitle = findViewById(R.id.codeIDTitle);
            codeIDTitle.setText(cidTitle + " : ");
            final TextView codeID = findViewById(R.id.codeID);
            codeID.setText(codeId);
            final TableRow tr3 = findViewById(R.id.tableRow3);
            tr3.setVisibility(View.VISIBLE);
            Integer daysRemaining = LicenseManager.getInstance().getDaysRemaining();
            // The days-remaining row is shown only when the license reports a value. For example,
            // 12 gives "12 " followed by the days label.
            if(daysRemaining != null) {
                final TextView codeIDDaysTitle = findViewById(R.id.codeIDDaysTitle);
                codeIDDaysTitle.setText(R.string.account_codeID_time_remaining);
                final TextView codeIDDays = findViewById(R.id.codeIDDays);
                codeIDDays.setText(daysRemaining + " " + this.getResources().getString(R.string.account_codeID_days));
                final TableRow tr6 = findViewById(R.id.tableRow6);
                tr6.setVisibility(View.VISIBLE);

            }

            final TableRow tr5 = findViewById(R.id.tableRow5);
            tr5.setVisibility(View.VISIBLE);
            final TextView addCodeIDTitle = findViewById(R.id.addCodeIDTitle);
            addCodeIDTitle.setText(this.getResources().getString(R.string.account_partnership) + " : ");
            addCodeIdButton = findViewById(R.id.button_add_CodeID);
            // Labelled as renew here; this listener differs from the add one only in the dialog's
            // description text.
            addCodeIdButton.setText(R.string.button_renew_CodeID);
            if(addCodeIdButton != null) {
                addCodeIdButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("IH_AccountActivity", "onClick: ");
                        addCodeIdButton.setEnabled(false);
                        final CodeIdDialog dialog =  new CodeIdDialog(activity);
                        dialog.setTitle(R.string.account_add_codeID_title);
                        dialog.setMessage(activity.getResources().getString(R.string.account_renew_codeID_desc));
                        dialog.setIcon(R.drawable.ic_add_circle_outline_black_48dp);
                        dialog.setCancelable(true);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface d) {
                                Log.d("IH_AccountActivity", "onDismiss: ");
                                // Runs on every close. After a cancel, the listener below has
                                // already cleared codeId, so verifyCodeId receives null and only
                                // re-enables the button.
                                verifyCodeId(dialog.codeId);
                            }
                        });
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                dialog.codeId = null;
                            }
                        });
                        dialog.show();
                    }
                });

            }
        }

        // Runs after the licensed block. A user who is licensed but not premium therefore gets
        // this listener and add description in place of the renew one, while the button keeps the
        // renew text.
        if(!LicenseManager.getInstance().isPremium()) {
            final TableRow tr5 = findViewById(R.id.tableRow5);
            tr5.setVisibility(View.VISIBLE);
            final TextView addCodeIDTitle = findViewById(R.id.addCodeIDTitle);
            addCodeIDTitle.setText(this.getResources().getString(R.string.account_partnership) + " : ");
            addCodeIdButton = findViewById(R.id.button_add_CodeID);
            if(addCodeIdButton != null) {
                addCodeIdButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("IH_AccountActivity", "onClick: ");
                        addCodeIdButton.setEnabled(false);
                        final CodeIdDialog dialog =  new CodeIdDialog(activity);
                        dialog.setTitle(R.string.account_add_codeID_title);
                        dialog.setMessage(activity.getResources().getString(R.string.account_add_codeID_desc));
                        dialog.setIcon(R.drawable.ic_add_circle_outline_black_48dp);
                        dialog.setCancelable(true);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface d) {
                                Log.d("IH_AccountActivity", "onDismiss: ");
                                verifyCodeId(dialog.codeId);
                            }
                        });
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                dialog.codeId = null;
                            }
                        });
                        dialog.show();
                    }
                });

            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
