/*
 * Shows a cancelable alert with partner license text passed in as a ready string. It reuses the
 * same layout as the lite dialog, hides that layout's image and offers a single close button. All
 * setup happens in onCreate before AlertDialog builds its content.
 */
package com.galnono.common.common;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.R;

public class PartnerLicenseDialog extends AlertDialog {

    private String message;

    public PartnerLicenseDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setCancelable(true);
        setTitle(R.string.partnerLicenselimit_title);

        setIcon(R.drawable.ic_block_black_48dp);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_liteversion, null);

        int dlgSideMarginsPix = (int) IHUtils.dpToPixels(16, getContext());
        setView(view, dlgSideMarginsPix, 0, dlgSideMarginsPix, 0);

        TextView tv = (TextView) view.findViewById(R.id.textView);
        // The message is shown as given; unlike the lite dialog, no resource lookup happens.
        tv.setText(message);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        // GONE also removes the image's space from the layout, not just its drawing.
        image.setVisibility(View.GONE);

        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the negative button is set, so closing always cancels the dialog.
                dialog.cancel();
            }
        });

        super.onCreate(savedInstanceState);
    }
}
