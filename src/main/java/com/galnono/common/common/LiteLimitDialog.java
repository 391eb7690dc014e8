/*
 * Shows a cancelable alert with a message from a string resource, a Cancel button and a button
 * that opens a fixed web page. The constructor only stores the resource id. onCreate sets the
 * title, icon, custom view and both buttons before AlertDialog builds its content.
 */
package com.galnono.common.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.R;

public class LiteLimitDialog extends AlertDialog {
    private int messageResId;

    public LiteLimitDialog(Context context, int messageResId) {
        super(context);
        this.messageResId = messageResId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setCancelable(true);
        setTitle(R.string.litelimit_title);

        setIcon(R.drawable.ic_block_black_48dp);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_liteversion, null);

        int dlgSideMarginsPix = (int) IHUtils.dpToPixels(16, getContext());
        // The custom view gets the converted 16 dp as left and right spacing and none at top and
        // bottom. The int cast truncates the float result.
        setView(view, dlgSideMarginsPix, 0, dlgSideMarginsPix, 0);

        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(getContext().getString(messageResId));

        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel rather than dismiss, so any cancel listener the caller set runs, just as
                // on a back press.
                dialog.cancel();
            }
        });
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.buy_unlocker), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GalnoNoApplication app = (GalnoNoApplication) getContext().getApplicationContext();
                app.getIhMain();
                String url = "https://account.vendor.example/app" + "/premium/update";
                // The page opens through an ACTION_VIEW intent. dismiss, not cancel, follows, so a
                // cancel listener does not fire on this path.
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                dialog.dismiss();
            }
        });

        // Called last because AlertDialog lays out its content here from the title, icon, view and
        // buttons set above.
        super.onCreate(savedInstanceState);
    }
}
