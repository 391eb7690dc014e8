/*
 * Shows a dialog for choosing a dashboard page's background: a solid color, an image from a
 * gallery picker, or a reset. The color picker, its optional opacity, saturation and value bars,
 * and a hex text field are kept in step, each updating the other. OK stores the picker's color in
 * the page definition through the activity, and Reset stores null. Both then call
 * notifyDataChanged. The gallery button only launches an image pick with request code 1779. All
 * buttons and views are set up in onCreate before super.onCreate runs.
 */
package com.galnono.common.dashboards;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.analytics.AnalyticsTracker;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

public class BackgroundChooserDialog extends AlertDialog{

	private DashboardActivity activity = null;
	private DashboardPageFragment dashPage = null;
	private ColorPicker colorPicker = null;
	/**
	 * A null value leaves the picker at its default color and the hex field unfilled.
	 */
	private Integer initialColor = null;

	public BackgroundChooserDialog(DashboardActivity activity, DashboardPageFragment dashPage, Integer initColor) {
        super(activity);
        this.activity = activity;
        this.dashPage = dashPage;
        this.initialColor = initColor;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		setCancelable(true);
        setIcon(R.drawable.ic_landscape_black_48dp);
        setTitle(R.string.menu_changebackground);
        setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsTracker.getInstance().trackWidgetBackground("color");
                // The picker color includes the alpha chosen on the opacity bar, if one is
                // present.
                activity.setPageBackgroundColor(dashPage.getDashDefinition(), colorPicker.getColor());
                activity.notifyDataChanged();
                dialog.dismiss();
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(R.string.button_pickgallery), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent in = new Intent(Intent.ACTION_PICK);
                in.setType("image/*");
                try {
                    // The result comes back to the activity under request code 1779. The dialog
                    // closes whether or not a picker was found.
                    activity.startActivityForResult(in, 1779);
                } catch(ActivityNotFoundException e) {
                    IHUtils.logErrorMessage("IH_DashPageBackgroundChooserDialog", "No image picker activity found");
                    Toast.makeText(activity, R.string.msg_noimagepicker, Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            }
        });
        setButton(DialogInterface.BUTTON_NEUTRAL, activity.getResources().getString(R.string.menu_reset), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsTracker.getInstance().trackWidgetBackground("reset");
                // A null color makes DashboardPageFragment.updateBackground fall back to the
                // page's image file, or else to the theme color.
                activity.setPageBackgroundColor(dashPage.getDashDefinition(), null);
                activity.notifyDataChanged();
                dialog.dismiss();
            }});


        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_backgroundchooser, null);
        // Adds 10dp of horizontal padding on each side of the custom view, and none vertically.
        int dpMargin = (int) IHUtils.dpToPixels(10, getContext());
        this.setView(view, dpMargin, 0, dpMargin, 0);

        colorPicker = (ColorPicker) view.findViewById(R.id.picker);
        OpacityBar opBar = (OpacityBar) view.findViewById(R.id.opacitybar);
        // Each bar is optional in the layout and is linked to the picker only when the layout has
        // it.
        if(opBar != null) {
            colorPicker.addOpacityBar(opBar);
        }
        SaturationBar satBar = (SaturationBar) view.findViewById(R.id.satbar);
        if(satBar != null) {
            colorPicker.addSaturationBar(satBar);
        }
        ValueBar valBar = (ValueBar) view.findViewById(R.id.valbar);
        if(valBar != null) {
            colorPicker.addValueBar(valBar);
        }

        final EditText colorCode = (EditText) view.findViewById(R.id.colorcode);
        if(initialColor != null) {
            colorPicker.setColor(initialColor);
            // The old center color shows the starting color beside the new one for comparison.
            colorPicker.setOldCenterColor(initialColor);
            if(colorCode != null) {
                // The color is formatted as AARRGGBB hex. For example, 0xFF336699 becomes
                // "FF336699", since %X prints a negative int's two's-complement bits.
                colorCode.setText(String.format("%08X", initialColor));
            }
        }

        colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                EditText ed = (EditText) findViewById(R.id.colorcode);
                if(ed != null) {
                    ed.setText(String.format("%08X", color));
                }
            }
        });

        colorCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only complete 8-digit input is parsed, so partial typing is ignored. "#" plus 8
                // hex digits is read by Color.parseColor as AARRGGBB. Invalid hex throws
                // IllegalArgumentException, which is swallowed so the user can keep editing.
                if(s.toString().length() == 8) {
                    int col;
                    try {
                        col = Color.parseColor("#"+s.toString());
                    } catch(IllegalArgumentException e) {
                        return;
                    }
                    // Picker and text field update each other. Setting the picker only when the
                    // parsed color differs stops the text-to-picker-to-text cycle once both hold
                    // the same value.
                    if(col != colorPicker.getColor()) {
                        colorPicker.setColor(col);

                    }
                }
            }
        });

        // AlertDialog builds its layout in super.onCreate from the title, buttons and view set
        // above. Those settings must therefore be made before this call.
        super.onCreate(savedInstanceState);
    }


}
