/*
 * Collects a numeric code that the user types twice, and publishes it through the public code
 * field once the first entry is non-empty and both entries are equal. The OK button gets its own
 * click listener after the dialog is built, so a wrong entry only shows a toast and the dialog
 * stays open. Cancel clears code before cancelling, so a listener can tell the outcome from
 * whether code is null.
 */
package com.galnono.common.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.R;

/**
 * Asks for a new code, typed twice. When the dialog is dismissed, code holds the new code, or
 * null if the user cancelled.
 */
public class CreateCodeDialog extends PopupDialog {

    /** The new code, set only when both entries match. */
    public String code = null;

    private EditText codeEdit;
    private EditText confirmEdit;

    public CreateCodeDialog(Activity activity) {
        super(activity);
    }

    private EditText newCodeField(int hint) {
        EditText edit = new EditText(getContext());
        // A numeric keyboard, with the typed digits masked like a password.
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        edit.setHint(hint);
        return edit;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setIcon(R.drawable.ic_lock_outline_black_48dp);
        setTitle(R.string.dialog_lockcode_define);
        setCancelable(true);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        codeEdit = newCodeField(R.string.dialog_lockcode_define);
        confirmEdit = newCodeField(R.string.code_confirm_hint);
        layout.addView(codeEdit);
        layout.addView(confirmEdit);
        int padding = (int) IHUtils.dpToPixels(20, getContext());
        // The top padding is half the side padding and the bottom has none, so the fields sit
        // close under the title.
        setView(layout, padding, padding / 2, padding, 0);

        // The OK listener is replaced below so that a bad entry keeps the dialog open
        setButton(BUTTON_POSITIVE, getContext().getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
        setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                code = null;
                dialog.cancel();
            }
        });

        // The base onCreate builds the dialog's views, and getButton only returns the OK button
        // after that, so the replacement listener can only be attached once this call has run.
        super.onCreate(savedInstanceState);

        getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String first = codeEdit.getText().toString();
                String second = confirmEdit.getText().toString();
                // The emptiness check comes first, so two empty fields show the enter-code message
                // instead of counting as a match.
                if (first.length() == 0) {
                    Toast.makeText(getContext(), R.string.err_entercode, Toast.LENGTH_SHORT).show();
                } else if (!first.equals(second)) {
                    Toast.makeText(getContext(), R.string.code_mismatch, Toast.LENGTH_SHORT).show();
                } else {
                    // code is set only here, and dismiss rather than cancel closes the dialog, so
                    // a non-null code marks success.
                    code = first;
                    dismiss();
                }
            }
        });
    }
}
