/*
 * Edits the web page settings of a dashboard widget definition. onCreate inflates the dialog
 * layout and fills its fields from def.params. The OK button writes every field back into params
 * under the same keys, clears the stored scroll position, has the dashboard activity persist its
 * dashboards and notifies the activity that data has changed. Cancel only dismisses, leaving
 * params untouched.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.galnono.common.ResourceIds;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.PopupDialog;
import com.galnono.common.dashboards.DashWidgetDef;

/**
 * Widget dialog.
 *
 */
public class WebPageDialog extends PopupDialog {
	/**
	 * Widget definition whose params map is read when the dialog is built and written on OK. When
	 * it is null, the fields keep their defaults, and OK still persists and notifies.
	 */
	private DashWidgetDef def = null;
	
	public WebPageDialog(DashboardActivity activity, DashWidgetDef d) {
		super(activity);
		def = d;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	this.setCancelable(false);
		this.setTitle(ResourceIds.StringIds.menu_wwwurl);
		this.setIcon(ResourceIds.DrawableRes.ic_language_black_48dp);

		final ScrollView sview = (ScrollView)((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResourceIds.LayoutIds.dialog_webpage, null);
		
		final EditText www_address = (EditText)sview.findViewById(ResourceIds.ViewIds.www_address);
		final EditText www_address_ext = (EditText)sview.findViewById(ResourceIds.ViewIds.www_address_ext);
		final EditText www_login = (EditText)sview.findViewById(ResourceIds.ViewIds.www_login);
		final EditText www_password = (EditText)sview.findViewById(ResourceIds.ViewIds.www_password);
		final EditText www_refresh = (EditText)sview.findViewById(ResourceIds.ViewIds.www_refresh);
		final RadioButton memscroll_yes = (RadioButton)sview.findViewById(ResourceIds.ViewIds.memscroll_yes);
		final RadioButton memscroll_no = (RadioButton)sview.findViewById(ResourceIds.ViewIds.memscroll_no);
		
		// Default
		www_address.setText("http://www.");
		
		// Set current values
		if (def != null && def.params != null && def.params.get("www") != null && !def.params.get("www").trim().equals(""))
			www_address.setText(def.params.get("www"));
		// The address and extension ignore whitespace-only values, while login, password and
		// refresh accept any non-null value, including an empty string.
		if (def != null && def.params != null && def.params.get("www-ext") != null && !def.params.get("www-ext").trim().equals(""))
			www_address_ext.setText(def.params.get("www-ext"));
		if (def != null && def.params != null && def.params.get("www-usr") != null)
			www_login.setText(def.params.get("www-usr"));
		if (def != null && def.params != null && def.params.get("www-pwd") != null)
			www_password.setText(def.params.get("www-pwd"));
		if (def != null && def.params != null && def.params.get("www-refresh") != null)
			www_refresh.setText(def.params.get("www-refresh"));
		
		// Boolean.valueOf is true only for "true" in any letter case; any other text, such as
		// "yes", selects the no button.
		if (def != null && def.params != null && def.params.get("www-memscroll") != null && Boolean.valueOf(def.params.get("www-memscroll")))
			memscroll_yes.setChecked(true);
		else
			memscroll_no.setChecked(true);
		
		// Ok button
		setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int whichButton) {	
		    	if (def != null) {
					def.params.put("www", www_address.getText().toString());
					def.params.put("www-ext", www_address_ext.getText().toString());
					def.params.put("www-usr", www_login.getText().toString());
					def.params.put("www-pwd", www_password.getText().toString());
					def.params.put("www-refresh", www_refresh.getText().toString());
					// Stored as the string "true" or "false", which the Boolean.valueOf check
					// above reads back correctly.
					def.params.put("www-memscroll", String.valueOf(memscroll_yes.isChecked()));
					// Both scroll keys are set to null on every save, so any remembered scroll
					// position is dropped whenever these settings are confirmed.
					def.params.put("www-scrollx", null);
					def.params.put("www-scrolly", null);
		    	}
				
		    	((DashboardActivity)activity).persistDashboards();
		    	activity.notifyDataChanged();
		    }
		});		
		
		// Close button
		setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}
		});	
		
		// Ten dp converted to pixels, applied as left and right padding only.
		int padding = (int)IHUtils.dpToPixels(10, getContext());
		this.setView(sview, padding, 0, padding, 0);
		
        // Default;
        super.onCreate(savedInstanceState);
    }
}
