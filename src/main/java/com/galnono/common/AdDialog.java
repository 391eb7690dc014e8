/*
 * Shows a cancelable alert dialog built from the dialog_ads layout, with its background inversion
 * following the current theme held by the application's main object. Its close button dismisses
 * the dialog. Its other button opens an account page through an ACTION_VIEW intent and then
 * dismisses the dialog.
 */
package com.galnono.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galnono.common.common.GalnoNoApplication;

public class AdDialog extends AlertDialog {

    public AdDialog(Context context) {
        super(context);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Check for theme modification (inversed or not).
        this.setInverseBackgroundForced(
                ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain().mCurTheme.isInverted());

        this.setCancelable(true);

        // The layout is inflated without a parent and passed to setView before super.onCreate,
        // because AlertDialog installs its content view in that call; the findViewById lookups
        // below depend on that having happened.
        ScrollView layout = (ScrollView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_ads, null);
        this.setView(layout);

        super.onCreate(savedInstanceState);

        // Prepare sub-views.
        TextView desc = (TextView) findViewById(R.id.desc);
        Button close = (Button) findViewById(R.id.close);
        Button gotoAccount = (Button) findViewById(R.id.goto_account);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        gotoAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain();

                String accountUrl = "https://account.vendor.example/app" + "/premium/update";
                // The URL is opened by whatever app handles the view action, started from the
                // dialog's own context.
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(accountUrl)));

                // Dismissing after the activity starts means the dialog is already gone when the
                // user returns.
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
    }
}
