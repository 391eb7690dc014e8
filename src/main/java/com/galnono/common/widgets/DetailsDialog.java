/*
 * Builds the shared details dialog: onCreate sets the title, icon and Close button, creates a
 * table whose second column may shrink, lets the subclass fill it through fillDetails, wraps it in
 * a ScrollView and installs it as the dialog view before calling the PopupDialog onCreate.
 * Subclasses supply title, icon and rows, and call addHeader and addRows from fillDetails to
 * append bold section headers and label/value rows spaced by 5 dp margins.
 */
package com.galnono.common.widgets;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.PopupDialog;

import java.util.Map;

/**
 * Base of the details dialogs: a scrollable table of (label, value) rows, filled by the subclass,
 * and a Close button.
 */
public abstract class DetailsDialog extends PopupDialog {

    protected DetailsDialog(Activity activity) {
        super(activity);
    }

    /** Title of the dialog. */
    protected abstract CharSequence getDetailsTitle();

    /** Icon of the dialog (drawable resource), 0 for none. */
    protected abstract int getDetailsIcon();

    /** Adds the rows to the table (see addHeader, addRows). */
    protected abstract void fillDetails(TableLayout table);

    /** A row with a single bold text spanning the table. */
    protected void addHeader(TableLayout table, String text) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        // 5 dp converted to pixels for the current display; the header gets twice that above it to
        // set it apart from the rows before it.
        int margin = (int) IHUtils.dpToPixels(5, getContext());
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(margin, 2 * margin, margin, 0);
        table.addView(tv, lp);
    }

    /** One row per entry, in the map's order. */
    protected void addRows(TableLayout table, Map<String, String> details) {
        // A null map adds no rows and raises no error.
        if (details == null) {
            return;
        }
        int margin = (int) IHUtils.dpToPixels(5, getContext());
        for (Map.Entry<String, String> entry : details.entrySet()) {
            TableRow row = new TableRow(getContext());
            TextView label = new TextView(getContext());
            TextView value = new TextView(getContext());
            label.setText(entry.getKey());
            value.setText(entry.getValue());

            TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            lp.setMargins(margin, margin, margin, margin);
            row.addView(label, lp);
            // Each view gets its own LayoutParams; the value column gets weight 1 so it takes the
            // width left over by the label.
            lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            lp.setMargins(margin, margin, margin, margin);
            lp.weight = 1.0f;
            row.addView(value, lp);
            table.addView(row);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setCancelable(true);
        setTitle(getDetailsTitle());
        if (getDetailsIcon() != 0) {
            setIcon(getDetailsIcon());
        }

        TableLayout table = new TableLayout(getContext());
        // Column 1 holds the values; letting it shrink makes long values wrap instead of widening
        // the table past the dialog.
        table.setColumnShrinkable(1, true);
        // All rows are added here, before the table goes into the ScrollView and before the dialog
        // is built.
        fillDetails(table);
        ScrollView sv = new ScrollView(getContext());
        sv.addView(table);
        int padding = (int) IHUtils.dpToPixels(10, getContext());
        // 10 dp padding on the left, top and right; none at the bottom, above the buttons.
        setView(sv, padding, padding, padding, 0);

        setButton(BUTTON_NEGATIVE, getContext().getString(R.string.menu_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        super.onCreate(savedInstanceState);
    }
}
