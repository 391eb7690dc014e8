package com.galnono.common.smartwatch;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.config.LicenseManager;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.connectors.ConnectorErrors;

/**
 * An activity representing a list of SmartWatch2 screens. This activity has different presentations for handset and tablet-size devices. On handsets, the activity presents a list of items, which when touched, lead to a {@link SmartWatchDevicesDetailActivity} representing item details. On tablets, the activity presents the list of items and item details side-by-side using two vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a {@link SmartWatchDevicesFragment} and the item details (if present) are a {@link SmartWatchDevicesDetailFragment}.
 * <p>
 * This activity also implements the required {@link SmartWatchDevicesFragment.Callbacks} interface to listen for item selections.
 */
public class SmartWatchDevicesListActivity extends IHDevActivity implements View.OnClickListener, SmartWatchDevicesFragment.Callbacks {
	private static String TAG = "IH_SmartWatchDevicesListActivity";

	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet device.
	 */
	private boolean mTwoPane;
	private SmartWatchDevicesDetailFragment mDetailsFragment;

	/**
	 * Returns the first list whose name matches exactly, or null when no list matches.
	 */
	private Sw2List findSw2ListFromName(String name) {
		for (Sw2List sw2List : mIHm.sw2lists) {
			if (sw2List.name.equals(name)) {
				return sw2List;
			}
		}

		return null;
	} // End of findSw2ListFromName function

	public void forceReloadLeftList() {
		// Detail fragments are addressed by list position. After an add, remove or rename that
		// position may point to another list, so the detail pane is dropped.
		if ((mTwoPane) && (mDetailsFragment != null)) {
			getSupportFragmentManager().beginTransaction().remove(mDetailsFragment).commit();
		}
		// Assumes the list fragment is present in the layout. Checked rows are cleared so no stale
		// row stays highlighted.
		SmartWatchDevicesFragment switemListfrg = ((SmartWatchDevicesFragment)getSupportFragmentManager().findFragmentById(ViewIds.switem_list));
		switemListfrg.getListView().clearChoices();
		switemListfrg.notifyDataChanged();
		switemListfrg.setSelection(ListView.INVALID_POSITION);
	} // End of forceReloadLeftList function

	@Override
	public void onClick(View v) {
		final Context context = this;
		if (v.getId() == ViewIds.but_add) {
			// Add new screen
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(StringIds.sw2_addlist);
			alert.setMessage(StringIds.sw2_addlist_msg);
			final EditText input = new EditText(this);

			String listName = "";
			// Suggests the first numbered name from 1 to size+1 that is not already in use. n
			// lists hold at most n names, so one of the n+1 candidates is free. Example: with
			// three lists using the names for 1 and 2, the name for 3 is offered.
			for (int i = 1; i <= (mIHm.sw2lists.size() + 1); i++) {
				listName = getString(StringIds.sw2_list_additional, i);
				if (findSw2ListFromName(listName) == null) {
					break;
				}
			}
			input.setText(listName);
			alert.setView(input);
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Sw2List sw2ListObj = new Sw2List();
					sw2ListObj.name = input.getText().toString();
					// The new list is inserted before the current last entry, so that entry stays
					// at the end. The list must hold at least one entry here.
					mIHm.sw2lists.add(mIHm.sw2lists.size() - 1, sw2ListObj);
					forceReloadLeftList();
					Sw2Utils.saveSw2Defs(mIHm);
					dialog.dismiss();
				}
			});
			alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();
		} else if (v.getId() == ViewIds.but_autoconf) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(StringIds.sw2_autoconf);
			alert.setMessage(StringIds.sw2_autoconfdialog_text);
			alert.setIcon(DrawableRes.ic_help_outline_black_48dp);
			alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Autoconfiguration clears and rebuilds every list. The view is then reloaded
					// and the result saved.
					Sw2Utils.autoSw2Configuration(context);
					forceReloadLeftList();
					Sw2Utils.saveSw2Defs(mIHm);
					dialog.dismiss();
				}
			});
			alert.show();
		}
	} // End of onClick function

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mKioskAllowBack = true;

		// Without the always-allowed licence the screen closes before any layout is set.
		if (!LicenseManager.getInstance().isAlwaysAllowed()) {
			finish();
			return;
		}

		setTitle(StringIds.sw2_conftitle);
		setContentView(LayoutIds.activity_smartwatchdevice_list);

		// Only the two-pane layout contains the detail container.
		if (findViewById(ViewIds.switem_detail_container) != null) {
			// If the detail container view is present, the activity is in two-pane mode.
			mTwoPane = true;
			// In two-pane mode, list items should be given the 'activated' state when touched.
			((SmartWatchDevicesFragment) getSupportFragmentManager().findFragmentById(ViewIds.switem_list)).setActivateOnItemClick(true);
		}

		((Button) findViewById(ViewIds.but_add)).setOnClickListener(this);
		((Button) findViewById(ViewIds.but_autoconf)).setOnClickListener(this);

		// Load SmartWatch2 Definitions
		Sw2Utils.loadSw2Defs(mIHm);
	} // End of onCreate function

	@Override
	public void onItemLongClick(int id) {
	}

	@Override
	public void onItemSelected(int id) {
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by adding or replacing the detail fragment using a fragment transaction.
			Bundle arguments = new Bundle();
			// The id is the row position in mIHm.sw2lists. The detail fragment reads it back as an
			// index.
			arguments.putInt(SmartWatchDevicesDetailFragment.ARG_ITEM_ID, id);
			mDetailsFragment = new SmartWatchDevicesDetailFragment();
			mDetailsFragment.setArguments(arguments);

			mDetailsFragment.removeEnabled = true;
			mDetailsFragment.sortEnabled = true;
			mDetailsFragment.dragEnabled = true;

			getSupportFragmentManager().beginTransaction().replace(ViewIds.switem_detail_container, mDetailsFragment).commit();

		} else {
			// In single-pane mode, simply start the detail activity for the selected item ID.
			Intent detailIntent = new Intent(this, SmartWatchDevicesDetailActivity.class);
			detailIntent.putExtra(SmartWatchDevicesDetailFragment.ARG_ITEM_ID, id);
			startActivity(detailIntent);
		}
	} // End of onItemSelected function

	@Override
	public void onRefreshConnectors(ConnectorErrors res) {
		super.onRefreshConnectors(res);

		// Refresh Smartwatch2 definitions
		Sw2Utils.loadSw2Defs(mIHm);
		
		// The list fragment may be absent here, hence the null check.
		SmartWatchDevicesFragment switemListfrg = (SmartWatchDevicesFragment)getSupportFragmentManager().findFragmentById(ViewIds.switem_list);
		if (switemListfrg != null) {
			switemListfrg.notifyDataChanged();
		}
	} // End of onRefreshConnectors function

	public void removeSw2Item(int position) {
		try {
			// An out-of-range position throws. The exception is printed and nothing is saved. The
			// context menu never offers delete for position 0.
			mIHm.sw2lists.remove(position);
			forceReloadLeftList();
			Sw2Utils.saveSw2Defs(mIHm);
		} catch (Exception e) {
			e.printStackTrace();
		} // End of removing item try
	} // End of removeSw2Item function

} // End of SmartWatchDevicesListActivity class
