package com.galnono.common.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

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

    private final DialogInterface.OnClickListener[] mButtonListeners = new DialogInterface.OnClickListener[3];
    private boolean mInputRefused;

    public PopupDialog(Activity activity) {
        super(activity);
        setOwnerActivity(activity);
        if (activity instanceof IHDevActivity) {
            this.activity = (IHDevActivity) activity;
        }
    }

    @Override
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
        super.setButton(whichButton, text, listener);
        mButtonListeners[-whichButton - 1] = listener;
    }

    /**
     * Called by a button's listener that refuses the dialog's input: the dialog stays open.
     */
    protected void refuseInput() {
        mInputRefused = true;
    }

    /**
     * A button runs its listener, then closes the dialog unless the listener refused the input.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (int i = 0; i < mButtonListeners.length; i++) {
            final int which = -i - 1;
            Button button = getButton(which);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mInputRefused = false;
                        if (mButtonListeners[-which - 1] != null) {
                            mButtonListeners[-which - 1].onClick(PopupDialog.this, which);
                        }
                        if (!mInputRefused) {
                            dismiss();
                        }
                    }
                });
            }
        }
    }
}
