package com.galnono.common.activities;

import android.content.DialogInterface;

/**
 * Close button of the "other commands" list of the SQBlaster remote screen.
 */
final class SQDialogCloseListener implements DialogInterface.OnClickListener {

    SQDialogCloseListener(SQBlasterDeviceActivity host) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
