package com.galnono.common.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.R;

/**
 * Asks for a PIN code. Without an expected code, the typed code is handed to the result listener;
 * with one, it is checked first: a right code goes to codeResultOK, a wrong one is reported as a
 * failure. Cancelling reports nothing.
 */
public class PinDialog extends PopupDialog {

    private final String expectedCode;
    private ResultCallback resultListener = null;
    private EditText codeEdit;

    public PinDialog(Activity activity) {
        this(activity, null);
    }

    /**
     * @param expectedCode the code to check the typed one against, or null to take any code
     */
    public PinDialog(Activity activity, String expectedCode) {
        super(activity);
        this.expectedCode = expectedCode;
    }

    public void setOnResultListener(ResultCallback listener) {
        resultListener = listener;
    }

    /**
     * Called with the typed code when it is accepted. Tells the result listener.
     */
    protected void codeResultOK(String result) {
        if (resultListener != null) {
            resultListener.onResult(true, result);
        }
    }

    private void codeResultWrong(String result) {
        if (resultListener != null) {
            resultListener.onResult(false, result);
        } else {
            Toast.makeText(getContext(), R.string.err_wrongcode, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setIcon(R.drawable.ic_lock_outline_black_48dp);
        setTitle(R.string.dialog_lockcode_title);
        setMessage(getContext().getString(R.string.err_entercode));
        setCancelable(true);

        codeEdit = new EditText(getContext());
        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        codeEdit.setGravity(Gravity.CENTER);
        codeEdit.setHint(R.string.dialog_lock_code);
        int padding = (int) IHUtils.dpToPixels(20, getContext());
        setView(codeEdit, padding, 0, padding, 0);

        setButton(BUTTON_POSITIVE, getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String typed = codeEdit.getText().toString();
                if (expectedCode == null || expectedCode.equals(typed)) {
                    codeResultOK(typed);
                } else {
                    codeResultWrong(typed);
                }
                dialog.dismiss();
            }
        });
        setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        super.onCreate(savedInstanceState);
    }
}
