/*
 * Shows a device's minimum and maximum values in two text fields of a non-cancelable popup. The
 * values come from the constructor and are written into the fields when the dialog is created, and
 * the only button is Close, which dismisses it.
 */
package com.galnono.common.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ScrollView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.PopupDialog;

public class MinMaxDialog extends PopupDialog {

    /**
     * The defaults 0.0 and 10.0 are always replaced by the constructor arguments; those must be
     * non-null because toString is called on them.
     */
    private Double min = 0.0;
    private Double max = 10.0;

    public MinMaxDialog(IHDevActivity activity, Double min, Double max) {
        super(activity);
        this.min = min;
        this.max = max;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setIcon(ResourceIds.DrawableRes.ic_perm_data_setting_black_48dp);
        setCancelable(false);
        setTitle("Min / Max");

        // Inflate layout
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView view = (ScrollView) inflater.inflate(ResourceIds.LayoutIds.dialog_minmax, null);

        EditText etMin = (EditText) view.findViewById(ResourceIds.ViewIds.value_min);
        EditText etMax = (EditText) view.findViewById(ResourceIds.ViewIds.value_max);
        // Double.toString always prints a decimal part, so a max of 5 shows as "5.0".
        etMin.setText(min.toString());
        etMax.setText(max.toString());

        // Close button
        setButton(Dialog.BUTTON_NEGATIVE,
                activity.getResources().getString(ResourceIds.StringIds.menu_close),
                new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        int padding = (int) IHUtils.dpToPixels(10, getContext());

        // Set view
        setView(view, padding, 0, padding, 0);

        super.onCreate(savedInstanceState);
    }
}
