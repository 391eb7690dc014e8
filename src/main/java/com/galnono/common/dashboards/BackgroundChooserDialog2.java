/*
 * Shows a popup for choosing a dashboard widget's background color. It uses a color wheel with
 * optional opacity, saturation and value bars, plus an eight-digit hex field, and the two stay in
 * step in both directions. OK stores the picker's color through the activity, Reset stores null,
 * and the gallery button launches an image picker whose result goes to the activity's
 * onActivityResult. onCreate must run first: it sets the colorPicker field that the OK handler
 * later reads, and it calls super.onCreate only after the buttons and content view are configured.
 */
package com.galnono.common.dashboards;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galnono.common.ResourceIds;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.PopupDialog;
import com.galnono.common.widgets.IHDashWidget;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

public class BackgroundChooserDialog2 extends PopupDialog {

    /**
     * The widget whose definition is passed to the activity when a color is saved or reset.
     */
    private IHDashWidget widget = null;
    /**
     * Assigned in onCreate from the inflated layout and read by the OK handler, so it is null
     * until the dialog has been created.
     */
    private ColorPicker colorPicker = null;
    /**
     * Starting color. When it is null, the picker keeps its own default and the hex field starts
     * empty.
     */
    private Integer color = null;

    /**
     * Only stores the arguments; all views are built later in onCreate.
     */
    public BackgroundChooserDialog2(DashboardActivity act, IHDashWidget w, Integer c) {
        super(act);
        widget = w;
        color = c;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setCancelable(true);
        setIcon(ResourceIds.DrawableRes.ic_landscape_black_48dp);
        setTitle(ResourceIds.StringIds.menu_changebackground);

        // Set buttons
        setButton(BUTTON_POSITIVE, activity.getResources().getString(android.R.string.ok), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Records the choice, saves the picker's ARGB value (alpha included when an
                // opacity bar is present) against the widget definition, then asks the activity to
                // refresh before closing.
                AnalyticsTracker.getInstance().trackWidgetBackground("color");
                ((DashboardActivity) activity).setWidgetBackgroundColor(widget.getDashWidgetDef(), colorPicker.getColor());
                activity.notifyDataChanged();
                dialog.dismiss();
            }
        });

        setButton(BUTTON_NEGATIVE, activity.getResources().getString(ResourceIds.StringIds.button_pickgallery), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                try {
                    activity.startActivityForResult(intent, 1769);
                } catch (ActivityNotFoundException e) {
                    IHUtils.logErrorMessage("IH_DashWidgetBackgroundChooserDialog", "No image picker activity found");
                    Toast toast = Toast.makeText(activity, ResourceIds.StringIds.msg_noimagepicker, Toast.LENGTH_LONG);
                    toast.show();
                }
                dialog.dismiss();
            }
        });

        setButton(BUTTON_NEUTRAL, activity.getResources().getString(ResourceIds.StringIds.menu_reset), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Reset passes null in place of a color to the same setter used by OK.
                AnalyticsTracker.getInstance().trackWidgetBackground("reset");
                ((DashboardActivity) activity).setWidgetBackgroundColor(widget.getDashWidgetDef(), null);
                activity.notifyDataChanged();
                dialog.dismiss();
            }
        });

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Ten dp converted to pixels, used as left and right padding only; top and bottom padding
        // are zero.
        int v10dp = (int)IHUtils.dpToPixels(10.0F, getContext());
        View content = inflater.inflate(ResourceIds.LayoutIds.dialog_backgroundchooser, null);
        setView(content, v10dp, 0, v10dp, 0);

        // The picker is required, but each bar is attached only if the layout contains it, so one
        // layout can omit any bar.
        colorPicker = (ColorPicker)content.findViewById(ResourceIds.ViewIds.picker);
        OpacityBar obar = (OpacityBar)content.findViewById(ResourceIds.ViewIds.opacitybar);
        if (obar != null) {
            colorPicker.addOpacityBar(obar);
        }
        SaturationBar sbar = (SaturationBar)content.findViewById(ResourceIds.ViewIds.satbar);
        if (sbar != null) {
            colorPicker.addSaturationBar(sbar);
        }
        ValueBar vbar = (ValueBar)content.findViewById(ResourceIds.ViewIds.valbar);
        if (vbar != null) {
            colorPicker.addValueBar(vbar);
        }

        final EditText colorCodeView = (EditText)content.findViewById(ResourceIds.ViewIds.colorcode);
        // A start color such as 0xFF00FF00 is set on the wheel, recorded as the old center color,
        // and written as "FF00FF00". %08X pads to eight digits and prints negative ints as
        // unsigned hex.
        if (color != null) {
            colorPicker.setColor(color);
            colorPicker.setOldCenterColor(color);
            if (colorCodeView != null) {
                colorCodeView.setText(String.format("%08X", color));
            }
        }

        colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                // Looks the field up again through the dialog. Setting its text fires
                // afterTextChanged below, which the equality check stops from looping back.
                EditText colorCodeView = (EditText)findViewById(ResourceIds.ViewIds.colorcode);
                if (colorCodeView != null) {
                    colorCodeView.setText(String.format("%08X", color));
                }
            }
        });

        colorCodeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
            @Override
            public void afterTextChanged(Editable editable) {
                // Only a full eight-digit AARRGGBB entry is acted on, so partial typing and
                // six-digit codes are ignored; for example "80FF0000" parses to half-transparent
                // red.
                if (editable.toString().length() == 8) {
                    int pickerColor;
                    try {
                        pickerColor = Color.parseColor("#" + editable.toString());
                    } catch (IllegalArgumentException e) {
                        // Text that is not valid hex makes parseColor throw, and the picker is
                        // left unchanged.
                        return;
                    }
                    // Skipping an equal color stops the loop of picker change, setText, text
                    // change and setColor.
                    if (pickerColor != colorPicker.getColor()) {
                        colorPicker.setColor(pickerColor);
                    }
                }
            }
        });

        // Called last, so the dialog is built with the buttons and content view already set.
        super.onCreate(savedInstanceState);
    }

}
