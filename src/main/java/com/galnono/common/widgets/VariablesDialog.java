/*
 * Shows a read-only table of a device's variables. The constructor stores the DevVariables object,
 * and onCreate builds one table row per name from getNamesSet, pairing each name with the value
 * from getValueFromName. It wraps the table in a ScrollView and sets that as the dialog content
 * with a single close button. The content, title, icon and button are all set up before
 * super.onCreate runs at the end.
 */
package com.galnono.common.widgets;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galnono.common.ResourceIds;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.PopupDialog;
import com.galnono.common.devices.DevVariables;

import java.util.Set;

/**
 * Widget dialog.
 *
 */
public class VariablesDialog extends PopupDialog {
	/**
	 * Set once by the constructor and read only in onCreate; a null value makes onCreate throw
	 * when it asks for the names.
	 */
	private DevVariables devVariables = null;

	public VariablesDialog(IHDevActivity activity, DevVariables v) {
		super(activity);
		devVariables = v;
	}
	
	/**
	 * Appends one row to the table, with the variable name on the left and its value on the right.
	 * The value cell gets weight 1 so it takes any spare row width, and both cells get 15-pixel
	 * margins on every side.
	 */
	private void addRow(TableLayout tl, String var, String value) {
		TableRow row = new TableRow(activity);
		TextView tvVar = new TextView(activity);
		TextView tvVal = new TextView(activity);
		
		TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		
		row.setLayoutParams(lp);
		row.setGravity(Gravity.CENTER_HORIZONTAL);
		
		tvVar.setText(var);
		// A fresh LayoutParams object for each cell, because the value cell's params are then
		// given a weight; sharing one object would give the name cell that weight too.
		lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		lp.setMargins(15, 15, 15, 15);
		tvVar.setLayoutParams(lp);
		
		tvVal.setText(value);
		lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		lp.setMargins(15, 15, 15, 15);
		lp.weight = 1.0f;
		tvVal.setLayoutParams(lp);
		
		row.addView(tvVar);
		row.addView(tvVal);
		
		tl.addView(row);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// With cancelable off, the back key does not dismiss the dialog, so it closes through the
    	// close button.
    	this.setCancelable(false);
		this.setTitle(ResourceIds.StringIds.menu_variables);
		this.setIcon(ResourceIds.DrawableRes.wid_variables);
		
		// Create content
		TableLayout tl = new TableLayout(activity);
		TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
		tl.setLayoutParams(tlp);

		// Rows follow the iteration order of the returned set; an empty set yields an empty table.
		Set<String> nms = devVariables.getNamesSet();
        for(String name : nms) {
        	addRow(tl, name, devVariables.getValueFromName(name));
        }
		
		// Close button
		setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(ResourceIds.StringIds.menu_close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}
		});
		
		// Put the table into a scroll panel
		ScrollView sv = new ScrollView(activity);
		sv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
		sv.addView(tl);
		
		// Ten dp converted to pixels pads the content on the left and right only; top and bottom
		// padding stay at 0.
		int padding = (int)IHUtils.dpToPixels(10, getContext());
		
		setView(sv, padding, 0, padding, 0);

        // Default;
        super.onCreate(savedInstanceState);
    }
}
