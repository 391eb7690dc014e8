/*
 * Shows a popup with a code ID text field, a submit button and a cancel button. Submit reads the
 * field: non-empty text is stored in codeId and the dialog is dismissed, while empty text shows a
 * toast and calls refuseInput instead. Callers read codeId after the dialog closes.
 */
package com.galnono.common.config2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.PopupDialog;

/**
 * Dialog allowing user to enter a CodeID
 */
public class CodeIdDialog extends PopupDialog {

    /**
     * Stays null until a non-empty entry is submitted, so null after closing means the dialog was
     * cancelled or nothing was accepted.
     */
    public String codeId;

    public CodeIdDialog(Activity activity) {
        super(activity);
        codeId = null;
    }

    protected void submitCodeId() {
        EditText editText = (EditText) findViewById(ResourceIds.ViewIds.codeID);
        String codeidStr = editText.getText().toString();
        // Only the exact empty string is refused; a single space passes and is stored as is.
        if (!codeidStr.equals("")) {
            codeId = codeidStr;
            dismiss();
        } else {
            Toast.makeText(getContext(), ResourceIds.StringIds.account_codeID_empty, Toast.LENGTH_LONG).show();
            refuseInput();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setButton(PopupDialog.BUTTON_POSITIVE, getContext().getString(ResourceIds.StringIds.account_add_codeID_submit), (dialog, which) -> {
            submitCodeId();
        });
        setButton(PopupDialog.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), (dialog, which) -> {
            cancel();
        });

        LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int viewMarginDp = 10;
        // The 10 dp margin is converted to pixels for this screen and applied to the left and
        // right sides only.
        int viewMargin = (int) IHUtils.dpToPixels(viewMarginDp, getContext());

        setView(inflater.inflate(ResourceIds.LayoutIds.dialog_addcodeid, null),
                viewMargin, 0, viewMargin, 0);

        super.onCreate(savedInstanceState);
    }

}
