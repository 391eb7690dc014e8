/*
 * Collects a config name and a password typed twice, and leaves the name and the hashed password
 * in public fields for whoever handles the dialog's dismissal. The positive button is rewired
 * after show(). Invalid input then keeps the dialog open with a Toast, while valid input stores
 * the values and dismisses.
 */
package com.galnono.common.conf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galnono.common.common.PopupDialog;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

/**
 * Dialog asking for a config name and a password before exporting prefs on server
 */
public class ExportConfigOnServerDialog extends PopupDialog {

    /**
     * Both fields stay null until submit sees valid input, and callers treat a null password after
     * dismissal as a cancel. configName is set as soon as the name is non-empty, even if the
     * passwords then fail the check.
     */
    public String configName = null;
    public String password = null;

    public ExportConfigOnServerDialog(Activity ownerActivity) {
        super(ownerActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setIcon(ResourceIds.DrawableRes.ic_lock_outline_black_48dp);
        setCancelable(true);

        setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing here because we override this button later to change the close behaviour.
            }
        });

        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int padding = (int)IHUtils.dpToPixels(10, getContext());
        setView(inflater.inflate(ResourceIds.LayoutIds.dialog_exportconfigonserver, null), padding, 0, padding, 0);

        super.onCreate(savedInstanceState);

    }

    @Override
    public void show() {
        // getButton only returns the button once the dialog has been shown, so the listener is
        // replaced after super.show(). Setting a View.OnClickListener directly replaces the dialog
        // button's own click handling, which would otherwise close the dialog.
        super.show();

        /* Override the button click behaviour. */
        Button positiveButton = getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }


    /* Check the input and then close the dialog or display error. */
    protected void submit() {

        EditText config_name = (EditText) findViewById(ResourceIds.ViewIds.config_name);
        EditText password_1 = (EditText) findViewById(ResourceIds.ViewIds.password_1);
        EditText password_2 = (EditText) findViewById(ResourceIds.ViewIds.password_2);

        String new_config_name = config_name.getText().toString();
        String new_password_1 = password_1.getText().toString();
        String new_password_2 = password_2.getText().toString();

        // Example: name "home" with both fields "abc" stores IHUtils.sha1Hex("abc") and dismisses.
        // With both password fields empty, the mismatch Toast appears, since the length must be
        // above zero.
        if (!new_config_name.equals("")) {
            configName = new_config_name;

            if (new_password_1 != null && new_password_2 != null && new_password_1.length() > 0 && new_password_1.equals(new_password_2)) {
                // Only the hash is kept in the field; the plain text stays in the EditText.
                password = IHUtils.sha1Hex(new_password_1);
                dismiss(); // inputs are valid, close the dialog
            }
            else {
                Toast.makeText(getContext(), ResourceIds.StringIds.error_passworddonotmatch, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(getContext(), ResourceIds.StringIds.error_name_empty, Toast.LENGTH_LONG).show();
        }
    }
}
