/*
 * Shows a popup for choosing a widget's text color. It uses the same color wheel, optional bars
 * and two-way eight-digit hex field as the background chooser. OK stores the picker's color
 * through setWidgetTextColor and Reset passes null; there is no gallery option. onCreate fills the
 * colorPicker field that the OK handler reads, and super.onCreate runs only after the buttons and
 * view are set.
 */
package com.galnono.common.dashboards;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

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

public class FontColorChooserDialog extends PopupDialog {

    /**
     * The widget whose definition receives the text color.
     */
    private IHDashWidget widget = null;
    /**
     * Assigned in onCreate; the OK handler reads it, so the dialog must be created before OK can
     * work.
     */
    private ColorPicker colorPicker = null;
    /**
     * Starting color. When it is null, the picker keeps its default and the hex field stays blank.
     */
    private Integer color = null;

    public FontColorChooserDialog(DashboardActivity act, IHDashWidget w, Integer c) {
        super(act);
        widget = w;
        color = c;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setCancelable(true);
        setIcon(ResourceIds.DrawableRes.ic_format_color_text_black_48dp);
        setTitle(ResourceIds.StringIds.menu_changefontcolor);

        // Set buttons
        setButton(BUTTON_POSITIVE, activity.getResources().getString(android.R.string.ok), new OnClickListener() {
            // Records the event, saves the ARGB color from the picker against the widget
            // definition, and has the activity refresh before closing.
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsTracker.getInstance().trackWidgetFullscreen("color");
                ((DashboardActivity) activity).setWidgetTextColor(widget.getDashWidgetDef(), colorPicker.getColor());
                activity.notifyDataChanged();
                dialog.dismiss();
            }
        });

        setButton(BUTTON_NEUTRAL, activity.getResources().getString(ResourceIds.StringIds.menu_reset), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Reset sends null instead of a color through the same setter.
                AnalyticsTracker.getInstance().trackWidgetFullscreen("reset");
                ((DashboardActivity) activity).setWidgetTextColor(widget.getDashWidgetDef(), null);
                activity.notifyDataChanged();
                dialog.dismiss();
            }
        });

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Ten dp in pixels, applied as side padding around the content, with no top or bottom
        // padding.
        int v10dp = (int)IHUtils.dpToPixels(10.0F, getContext());
        View content = inflater.inflate(ResourceIds.LayoutIds.dialog_fontcolorchooser, null);
        setView(content, v10dp, 0, v10dp, 0);

        // Each optional bar is linked to the picker only when the layout provides it.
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
        // For example, a start color of 0xFFFFFFFF moves the wheel to white, keeps it as the old
        // center color and shows "FFFFFFFF".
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
                // Found again through the dialog. Writing it fires afterTextChanged, whose
                // equality check prevents a loop.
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
                // Reacts only at exactly eight characters, read as AARRGGBB; shorter or longer
                // text leaves the picker alone.
                if (editable.toString().length() == 8) {
                    int pickerColor;
                    try {
                        pickerColor = Color.parseColor("#" + editable.toString());
                    } catch (IllegalArgumentException e) {
                        // Input that is not valid hex is ignored and the current color stays.
                        return;
                    }
                    // Setting the picker only when the color differs breaks the cycle between the
                    // wheel and the text field.
                    if (pickerColor != colorPicker.getColor()) {
                        colorPicker.setColor(pickerColor);
                    }
                }
            }
        });

        // Runs after all buttons and content are configured.
        super.onCreate(savedInstanceState);
    }

}
