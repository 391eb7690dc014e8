/*
 * Shows a cancelable information dialog whose message comes from a string resource; onCreate sets
 * the icon, title, message and OK button, then hands over to PopupDialog.onCreate, which builds
 * the dialog from them.
 */
package com.galnono.common.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.galnono.common.R;

/**
 * Shows an information message with an OK button.
 */
public class InfoDialog extends PopupDialog {

    private final int messageId;

    /**
     * @param messageId string resource of the message
     */
    public InfoDialog(Activity activity, int messageId) {
        super(activity);
        this.messageId = messageId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setIcon(R.drawable.ic_info_outline_black_48dp);
        setTitle(R.string.info);
        // The resource is resolved here, when the dialog is created, not when it is constructed.
        setMessage(getContext().getString(messageId));
        setCancelable(true);
        setButton(BUTTON_POSITIVE, getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Comes after the setters because PopupDialog.onCreate wires the click handling of the
        // buttons that exist at that point.
        super.onCreate(savedInstanceState);
    }
}
