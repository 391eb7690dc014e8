/*
 * Redeems an activation code. The user types a code or scans one and then picks a Google account;
 * the account email and the code go to LicenseManager.checkActivationCode, with this activity as
 * the CouponCheckListener. A progress dialog covers the check. onCouponChecked closes it and then
 * either stores the email and code in the default preferences, forwards the result to
 * LicenseManager and finishes, or shows an error toast. Request code 193 marks the account picker;
 * any other successful result is handed to the scan-result handler.
 */
package com.galnono.common.activities;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.config.CouponCheckListener;
import com.galnono.common.config.LicenseManager;

public class CouponCodeActivity extends BaseActivity implements CouponCheckListener {

    private ProgressDialog progressDialog = null;
    private String email;
    private EditText codeInput;

    /**
     * Resolves a string resource by its name at run time, so "codecheck_err_" plus a code number
     * maps to the resource with that name in this package.
     */
    private String getStringByName(String theString) {
        String pkgName = getPackageName();
        Resources res = getResources();
        String mString = getString(res.getIdentifier(theString, "string", pkgName));

        return mString;
    }

    /**
     * Offers only accounts of type com.google, with the always-prompt flag set. The pick comes
     * back to onActivityResult under 193, and a failure to start the picker shows code_noaccount.
     */
    private void launchAccountPicker() {
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);

        try {
            startActivityForResult(intent, 193);
        } catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(this, ResourceIds.StringIds.code_noaccount, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCouponChecked(boolean result, boolean done, Integer error_code) {
        // Errors from dismiss are only printed. The field is cleared so that a later check never
        // sees a stale dialog.
        if(progressDialog != null) {
            try {
                progressDialog.dismiss();
            }
            catch(Exception e) { e.printStackTrace(); }
            progressDialog = null;
        }

        // Success needs both flags to be true. The stored code is read from the input field at
        // this moment, not at submission, so any edit made during the check is what gets saved.
        if(result && done) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("L_EMAIL", email);
            edit.putString("L_CODE", codeInput.getText().toString());
            edit.commit();
            // LicenseManager is told only after the email and code have been committed to
            // preferences.
            LicenseManager.getInstance().onLicenseResult(result, done, error_code);
            Toast.makeText(this, ResourceIds.StringIds.code_valid, Toast.LENGTH_LONG).show();
            finish();
        }
        else {
            // Error
            String errorString = getString(ResourceIds.StringIds.code_invalid);
            // For a nonzero error code the toast text comes from the resource named codecheck_err_
            // plus the code; for example, 3 selects codecheck_err_3. A zero code keeps the generic
            // code_invalid text.
            if(error_code != 0) {
                errorString += getString(ResourceIds.StringIds.error) + " : ";
                errorString = getStringByName("codecheck_err_" + error_code.toString());
            }
            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 193 && resultCode == RESULT_OK) {     // ACCOUNT PICKED

            email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

            // A null email, or one of three characters or fewer, is ignored silently: no dialog
            // appears and no check runs.
            if(email != null && email.length() > 3) {
                progressDialog = ProgressDialog.show(this, "", getResources().getString(ResourceIds.StringIds.msg_checkcode),false);
                LicenseManager.checkActivationCode(this, email, codeInput.getText().toString(), this);
            }
        } else if (resultCode == RESULT_OK) {               // SCAN BARCODE
            // Any other successful result goes to the scan handler, and a null return is skipped.
            com.google.b.a.a.b_2 scanResult = com.google.b.a.a.a_2.a(requestCode, resultCode, data);
            if (scanResult != null) {
                // handle scan result
                String rawResult = scanResult.a();
                String format = scanResult.b();
                // The code is everything after the first "?code="; for example, "x?code=AB12"
                // gives "AB12". Without the marker indexOf returns -1, so the substring starts at
                // index 5.
                String code = rawResult.substring(rawResult.indexOf("?code=")+6);
                IHUtils.logDebug("IH_CouponCodeActivity", "Barcode Result " + rawResult + " / " + format);
                codeInput.setText(code);
                // After a scan the account picker opens at once, so a scan submits the code
                // without a button press.
                launchAccountPicker();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds.LayoutIds.activity_couponcode);

        Button submitBtn = (Button)findViewById(ResourceIds.ViewIds.button_submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Empty input shows err_entercode instead of opening the picker.
                if(codeInput.getText().toString().length() > 0) {
                    launchAccountPicker();
                } else
                    Toast.makeText(CouponCodeActivity.this, ResourceIds.StringIds.err_entercode, Toast.LENGTH_LONG).show();
            }
        });

        Button qrcodeBtn = (Button)findViewById(ResourceIds.ViewIds.scanqrcode);
        qrcodeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                com.google.b.a.a.a_2 integrator = new com.google.b.a.a.a_2(CouponCodeActivity.this);
                integrator.a(com.google.b.a.a.a_2.c);
            }
        });

        // Bound after the listeners that read it are set up; those listeners only run on clicks,
        // and by then it is assigned.
        codeInput = (EditText)findViewById(ResourceIds.ViewIds.edit_coupon);
    }
}
