/*
 * Hosts the detail fragment for one smartwatch list, passing item_id from the launching intent (-1
 * if absent) and turning on remove, sort and drag in the fragment. The activity closes at once
 * unless the license check allows it.
 */
package com.galnono.common.smartwatch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.galnono.common.R;
import com.galnono.common.config.LicenseManager;

public class SmartWatchDevicesDetailActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!LicenseManager.getInstance().isAlwaysAllowed()) {
			// Returning right after finish skips the title, layout and fragment setup.
			finish();
			return;
		}
		setTitle(R.StringIds.sw2_conftitle);
		setContentView(R.LayoutIds.activity_smartwatchdevice_detail);
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores the existing one, so adding again would duplicate it.
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			arguments.putInt("item_id", getIntent().getIntExtra("item_id", -1));
			SmartWatchDevicesDetailFragment fragment = new SmartWatchDevicesDetailFragment();
			fragment.setArguments(arguments);
			fragment.removeEnabled = true;
			fragment.sortEnabled = true;
			fragment.dragEnabled = true;
			getSupportFragmentManager().beginTransaction().add(R.ViewIds.switem_detail_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home/Up button: navigate up to the list of smartwatch lists
				NavUtils.navigateUpTo(this, new Intent(this, SmartWatchDevicesListActivity.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
