/*
 * Shows the activity_about layout in a support-library fragment activity, adding nothing beyond
 * the inherited lifecycle calls.
 */
package com.galnono.common.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.galnono.common.ResourceIds;

public class AboutActivity2 extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutIds.activity_about);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

}
