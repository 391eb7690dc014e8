/*
 * Shows a Variables device on the dashboard as a table of name/value rows, with an icon that can
 * be customized. setupWidget finds the table, fills it through updateWidget, and wires the inner
 * layout. In demo mode a click on that layout is passed to the widget; otherwise a long click is.
 * enterEditMode later removes that clickability again. updateWidget rebuilds every row on each
 * call, using three fixed placeholder rows in demo mode and the device's variable names otherwise.
 * changeIconDefault chooses a custom image, then a custom URL, then the theme's default dash icon.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevVariables;
import com.galnono.common.devices.IHDevice;

import java.util.Set;

/**
 * Widget for the Variables device.
 */
public class WidgetVariablesDash extends IHDashDeviceWidget implements ICustomizableIcon {

    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_variables_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_variables_dash_desc;
    /**
     * The table to display values.
     */
    private TableLayout mTable;


    /**
     * Default constructor.
     *
     * @param ctx   Context.
     * @param attrs Custom attributes.
     */
    public WidgetVariablesDash(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    /**
     * Adds a variable (Name/Value) to the table.
     *
     * @param table Table.
     * @param name  Variable name.
     * @param value Value.
     */
    private void addRow(TableLayout table, String name, String value) {
        // Rows and cells are built on the widget's activity context. Every view is made
        // non-focusable and non-clickable, so a row never takes focus or consumes touches meant
        // for the widget.
        TableRow row = new TableRow(activity);
        TextView nameText = new TextView(activity);
        TextView valueText = new TextView(activity);

        row.setFocusable(false);
        nameText.setFocusable(false);
        valueText.setFocusable(false);
        row.setLayoutParams(new TableRow.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        row.setClickable(false);
        row.setLongClickable(false);

        nameText.setText(name);
        TableRow.LayoutParams nameParams = new TableRow.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Margins are in pixels (left, top, right, bottom); the extra 10 on the right of the name
        // separates it from the value column.
        nameParams.setMargins(5, 3, 10, 3);
        nameText.setLayoutParams(nameParams);
        nameText.setTextIsSelectable(false);
        nameText.setClickable(false);
        nameText.setLongClickable(false);

        valueText.setText(value);
        TableRow.LayoutParams valueParams = new TableRow.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        valueParams.setMargins(5, 3, 5, 3);
        // Weight 1 lets the value cell take the row's spare width, while the name cell stays at
        // its content width.
        valueParams.weight = 1;
        valueText.setLayoutParams(valueParams);
        valueText.setTextIsSelectable(false);
        valueText.setClickable(false);
        valueText.setLongClickable(false);

        row.addView(nameText);
        row.addView(valueText);
        table.addView(row);
    }

    @Override
    public void changeIconDefault() {
        // Priority order is a named custom image resolved to a URI, then a custom URL, then the
        // theme's Variables dash icon; both custom cases use icon index 0.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_VARIABLE.dash);
        }
    }

    @Override
    public void changeIcons(int iconId) {
        // Skips reloading when iconUnChanged reports that the requested icon is already shown.
        if (iconUnChanged(iconId)) {
            return;
        }

        ImageView icon = (ImageView) findViewById(ResourceIds.ViewIds.icon);
        if (icon != null) {
            // Loads through the shared dash-icon Picasso instance without the fade-in animation.
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconId, 0)).noFade().into(icon);
        }
    }

    @Override
    public void changeIcons(Uri iconUri, int iconIndex) {
        if (iconUnChanged(iconUri, iconIndex)) {
            return;
        }

        ImageView icon = (ImageView) findViewById(ResourceIds.ViewIds.icon);
        // Only index 0 is drawn; other indexes pass the unchanged check but leave the image as it
        // is.
        if ((icon != null) && (iconIndex == 0)) {
            mIHm.getDashIconsPicassoDownloader().load(iconUri).noFade().into(icon);
        }
    }

    @Override
    public void enterEditMode(OnTouchListener listener) {
        // The listeners set in setupWidget make this layout clickable or long-clickable. Turning
        // both off before the base class installs the edit listener keeps the inner layout from
        // consuming edit-mode touches.
        View theLLT = findViewById(ResourceIds.ViewIds.linearLayout1);
        if (theLLT != null) {
            theLLT.setClickable(false);
            theLLT.setLongClickable(false);
        }
        super.enterEditMode(listener);
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        // The table must be found before updateWidget runs, because updateWidget only clears and
        // fills it when this field is set.
        mTable = (TableLayout) findViewById(ResourceIds.ViewIds.varTable);
        updateWidget();

        View theLLT = findViewById(ResourceIds.ViewIds.linearLayout1);
        if (theLLT != null) {
            // Demo mode passes a short click on the layout to the widget. Otherwise a long click
            // is passed on and reported as consumed by returning true.
            if (isDemoMode) {
                theLLT.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        performClick();
                    }
                });
            }
            else {
                theLLT.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        performLongClick();
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public void updateWidget() {
        super.updateWidget();
        if (mTable != null) {
            // Clearing first means repeated updates replace the rows rather than append
            // duplicates.
            mTable.removeAllViews();
            if (isDemoMode) {
                mTable.removeAllViews();
                addRow(mTable, "Variable 1", "Value 1");
                addRow(mTable, "Variable 2", "Value 2");
                addRow(mTable, "Variable 3", "Value 3");

                return;
            }
        }
        try {
            // The cast and the loop run inside the try, so a device of another type, or any
            // failure while adding rows, is printed and the rows added so far stay. For example,
            // names {a, b} give two rows, in the set's iteration order.
            DevVariables theDev = (DevVariables) mDevice;
            if (theDev != null) {
                Set<String> names = theDev.getNamesSet();
                String curval;
                for (String curName: names) {
                    curval = theDev.getValueFromName(curName);
                    addRow(mTable, curName, curval);
                }

                // The UI refresh and unknown-status handling only happen when a device is
                // attached.
                updateUIElements();
                handleUnknownStatus(mDevice.isStatusUnknown());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean validateDevice(IHDevice dev) {
        // Accepts only DevVariables instances; null fails instanceof and is rejected.
        return (dev instanceof DevVariables);
    }
}
