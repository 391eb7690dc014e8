/*
 * Builds one full-width button for each parameter of the given custom action and puts them in a
 * scrolling column, so a long list can still be reached. A tap reports that parameter to the
 * listener, when one is set, and then dismisses the dialog; the Cancel button and the back key
 * cancel it without calling the listener. The listener is read only when a button is tapped, so it
 * may be set before or after the dialog is shown.
 */
package com.galnono.common.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;

/**
 * Lets the user pick one of the parameters of a custom action, shown as buttons. The chosen
 * parameter goes to the result listener with success; cancelling reports nothing.
 */
public class CustomActionParamsDialog extends PopupDialog {

    private final CustomAction action;
    private ResultCallback resultListener = null;

    public CustomActionParamsDialog(Activity activity, CustomAction action) {
        super(activity);
        this.action = action;
    }

    public void setResultListener(ResultCallback listener) {
        resultListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(action.getSmartName(getContext()));
        setCancelable(true);

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.VERTICAL);
        // An action with no parameters gives an empty column with only the Cancel button.
        for (final String param : action.getParams()) {
            Button button = new Button(getContext());
            button.setText(param);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (resultListener != null) {
                        // param is final, so each button's listener keeps its own value from the
                        // loop.
                        resultListener.onResult(true, param);
                    }
                    dismiss();
                }
            });
            buttons.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(buttons);
        int padding = (int) IHUtils.dpToPixels(10, getContext());
        setView(scroll, padding, padding, padding, 0);

        setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // The view and the Cancel button are set before the base onCreate so that they are part of
        // the dialog it builds.
        super.onCreate(savedInstanceState);
    }
}
