/*
 * A dashboard text label whose content is stored in the widget's "text" parameter and edited
 * through a dialog. On attach it shows that parameter, or the fallback "My Text" when it is
 * absent. configure opens an input field prefilled with the stored value. OK writes the entry into
 * the widget definition found through DashboardActivity, then persists the dashboards and notifies
 * of the change. The configuration menu gains an entry that opens this dialog.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.galnono.common.ResourceIds;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.AutoFitTextView;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.List;

public class WidgetGenLabelDash extends IHDashGenericWidget implements IWidgetConfigurable {
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_gen_label_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_gen_label_dash_desc;

    /**
     * Looked up on attach; it stays null if the layout lacks the labeltext view, and nothing is
     * set then.
     */
    private AutoFitTextView mText;

    private static final String PARAM_TEXT = "text";

    public WidgetGenLabelDash(Context context) {
        this(context, null);
    }

    public WidgetGenLabelDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> items = super.getConfigurationMenuItems();
        items.add(new IconItem() {
            @Override
            public int getIconResource() {
                return ResourceIds.DrawableRes.ic_mode_edit_black_48dp;
            }

            @Override
            public String getName(Context ctx) {
                return ctx.getString(ResourceIds.StringIds.menu_labeltext);
            }

            @Override
            public boolean onClick(IHDevActivity a, View v) {
                WidgetGenLabelDash.this.configure();
				return true; // close the menu
            }
        });
        return items;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.mText = (AutoFitTextView) this.findViewById(ResourceIds.ViewIds.labeltext);

        if (mText != null) {
            // Missing parameters or a missing "text" key fall back to the default text.
            if (this.mParams != null && this.mParams.get(PARAM_TEXT) != null) {
                this.mText.setText(this.mParams.get(PARAM_TEXT));
            } else {
                mText.setText("My Text");
            }
        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
    }

    @Override
    public void updateWidget() {

    }

    @Override
    public void configure() {
        // Get dash widget object
        final DashboardActivity act = (DashboardActivity) activity;
        // The widget definition is found by this widget's id. If it is null, the dialog still
        // opens but OK stores nothing.
        final DashWidgetDef widgetDef = act.findWidgetDefById(id);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(ResourceIds.StringIds.menu_labeltext);
        builder.setMessage(ResourceIds.StringIds.msg_labeltext);
        builder.setIcon(ResourceIds.DrawableRes.ic_mode_edit_black_48dp);

        // Set up the input
        final EditText input = new EditText(activity);

        // Preset value if defined
        input.setText(widgetDef != null ? widgetDef.params.get(PARAM_TEXT) : null);

        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (widgetDef != null) {
                    // An empty entry is stored as an empty string, which the next attach shows as
                    // blank rather than as the fallback, because only a missing key triggers "My
                    // Text".
                    widgetDef.params.put(PARAM_TEXT, input.getText().toString());
                }
                // Persisting and notifying run after the OK press, whether or not a definition was
                // found.
                act.persistDashboards();
                act.notifyDataChanged();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes the dialog without touching the stored text.
                dialog.dismiss();
            }
        });

        // AlertDialog.Builder.show creates and displays the dialog in one call.
        builder.show();
    }
}
