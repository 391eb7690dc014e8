/*
 * Shows a dialog that asks for a name for a copy of a dashboard page. The name field starts as the
 * current page name plus " (Clone)". On OK it records an analytics event and trims the entered
 * text. A non-empty name is passed with the original definition to the activity's clonePage; a
 * blank one clones nothing.
 */
package com.galnono.common.dashboards;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ScrollView;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.analytics.AnalyticsTracker;

public class ClonePageDialog extends AlertDialog {
	private DashboardActivity activity = null;
	private DashDefinition dashDef = null;
	
	public ClonePageDialog(DashboardActivity context, DashDefinition dashDef) {
		super(context);
		this.activity = context;
		this.dashDef = dashDef;
	}
	
	/**
	 * A null name means the field was blank, and no copy is made; otherwise the activity does the
	 * copying from the original definition.
	 */
	private void cloneWithName(String name) {
		if (name == null) {
			return;
		}
		activity.clonePage(dashDef, name);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// With cancel turned off, only the two buttons close the dialog.
		setCancelable(false);
		setTitle(R.string.dash_clonepage);
		setIcon(R.drawable.ic_content_copy_black_48dp);
	
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ScrollView layout = (ScrollView)inflater.inflate(R.layout.dialog_clonedashpage, null);
		final EditText nameEdit = (EditText)layout.findViewById(R.id.new_name);
		// Example: a page named "Engine" opens the field with "Engine (Clone)", which the user can
		// edit.
		nameEdit.setText(dashDef.getName() + " (Clone)");
		nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		
		setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The event is recorded even when the name turns out blank and nothing is cloned.
				AnalyticsTracker.getInstance().trackPageClone();

				String sName = nameEdit.getText().toString().trim();
				// Whitespace-only input trims to "" and becomes null, which cloneWithName ignores.
				if (sName.equals("")) {
					sName = null;
				}
				
				cloneWithName(sName);
				
				dialog.dismiss();
			}
		});
		
		int pad = (int)IHUtils.dpToPixels(10, getContext());
		setView(layout, pad, 0, pad, 0);
		
		// Title, buttons and view are all set before this call, because AlertDialog builds its
		// content from them in onCreate.
		super.onCreate(savedInstanceState);
	}
}
