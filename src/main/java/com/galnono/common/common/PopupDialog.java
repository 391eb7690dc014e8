package com.galnono.common.common;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.galnono.common.activities.IHDevActivity;

/**
 * Base of the app's dialogs. A subclass sets its icon, title, view and buttons in onCreate and
 * then calls super.onCreate, which builds the dialog from them.
 */
public abstract class PopupDialog extends AlertDialog {

    /**
     * The activity that opened the dialog when it is an IHDevActivity, else null (the dialogs
     * opened from other activities don't use it).
     */
    protected IHDevActivity activity;

    public PopupDialog(Activity activity) {
        super(activity);
        setOwnerActivity(activity);
        if (activity instanceof IHDevActivity) {
            this.activity = (IHDevActivity) activity;
        }
    }
}
