/*
 * Builds a dismissible dialog for an account that is not activated, all inside onCreate from the
 * strings the protected constructor stored. The plain message always fills one text view of the
 * inflated layout. Only when htmlMessage is non-null is a second view filled with the parsed HTML,
 * made visible and paired with a positive button that just dismisses. A negative button cancels
 * the dialog. Every setter runs before super.onCreate, so the view and both buttons are already
 * set when AlertDialog builds its content.
 */
package com.galnono.common.login;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

/**
 * Dialog for an account that is not yet activated. The title, message and htmlMessage given to
 * the constructor are read in onCreate, when the dialog is first shown.
 */
public class UnactivatedAccountDialog extends AlertDialog {

	/**
	 * Adds nothing to AlertDialog.Builder; its create method still returns a plain AlertDialog,
	 * not this class.
	 */
	public static class UnactivatedAccountDialogBuilder extends AlertDialog.Builder {
		
		public UnactivatedAccountDialogBuilder(Context context) {
			super(context);
		}
	}

    private String title;
    private String message;
    private String htmlMessage;

    // ---------------------------------------- onCreate ----------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set cancellable
        setCancelable(true);

        // Set title and icon
        setTitle(title);
        setIcon(ResourceIds.DrawableRes.ic_block_black_48dp);

        // Add custom components
        LayoutInflater inflate = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflate.inflate(ResourceIds.LayoutIds.dialog_unactivated_account, null);
        // 16 dp converted into pixels for this display and used as the left and right inset; top
        // and bottom stay 0.
        int padding_left_right = (int) IHUtils.dpToPixels(16f, this.getContext());
        this.setView(view, padding_left_right, 0, padding_left_right, 0);

        // Set message
        TextView tv = (TextView) view.findViewById(ResourceIds.ViewIds.textView);
        tv.setText(this.message);

        // Html message
        if (htmlMessage != null) {
            // textView2 is touched only here, so with a null htmlMessage it keeps whatever
            // visibility the layout gives it.
            tv = (TextView) view.findViewById(ResourceIds.ViewIds.textView2);
            tv.setText(Html.fromHtml(htmlMessage));
            tv.setVisibility(View.VISIBLE);
            setButton(DialogInterface.BUTTON_POSITIVE, getContext().getResources().getString(ResourceIds.StringIds.signup_uncativated_email_send_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }

        // Add close button
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getResources().getString(ResourceIds.StringIds.menu_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        super.onCreate(savedInstanceState);
    }

    // ---------------------------------------- Constructor ----------------------------------------
    protected UnactivatedAccountDialog(Context context, String title, String message, String htmlMessage){
        super(context);
        this.title = title;
        this.message = message;
        this.htmlMessage = htmlMessage;
    }
}
