package com.galnono.common.smartwatch;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;

import java.util.ArrayList;

/**
 * A list fragment representing a list of SmartWatch2 screens.
 * This fragment also supports tablet devices by allowing list items to be given an 'activated' state upon selection. This helps indicate which item is currently being viewed in a {@link SmartWatchDevicesDetailFragment}.
 * <p>
 * Activities containing this fragment must implement its {@link Callbacks} interface.
 */
public class SmartWatchDevicesFragment extends ListFragment implements AdapterView.OnItemLongClickListener {
	/**
	 * The serialization (saved instance state) Bundle key representing the activated item position. Only used on tablets.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	private static final String TAG = "IH_SmartWatchDevicesFragment";

	/**
	 * The current activated item position. Only used on tablets.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	/**
	 * The fragment's current callback object, which is notified of list item clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;
	private IHMain mIHm;

	/**
	 * Activity containing this fragment must implement its callbacks.
	 */
	public interface Callbacks {
		/**
		 * Callback method from when the item is pressed during a long click
		 * @param id position of the item
		 */
		public void onItemLongClick(int id);
		/**Callback method from when an item has been selected
		 * @param id position of the selected item */
		public void onItemSelected(int id);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemLongClick(int id) {
		}
		@Override
		public void onItemSelected(int id) {
		}
	};

	/**
	 * INVALID_POSITION unchecks the previously activated row. Any other value checks the new row.
	 * The value is stored either way so it can be saved and restored.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	/**
	 * Notify data changed in the list
	 */
	public void notifyDataChanged() {
		((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
	} // End of notifyDataChanged function

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			// Failing here makes a host without the interface break at attach time instead of on
			// the first click.
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int listPosition = info.position;
		switch (item.getItemId()) {
		// Item ids 3 (rename) and 2 (delete) must match the ids added in onCreateContextMenu.
		// Rename changes the name, reloads the left list and saves the lists.
		case 3:
// Rename screen
			ArrayList<Sw2List> sw2ItemsList = mIHm.sw2lists;
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(StringIds.sw2_renamelist);
			alert.setMessage(StringIds.sw2_renamelist_msg);
			final EditText input = new EditText(getActivity());
			input.setText(sw2ItemsList.get(listPosition).name);
			alert.setView(input);
			// The OK listener runs later, so it captures this final copy of the row position.
			final int position = listPosition;
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					sw2ItemsList.get(position).name = input.getText().toString();
					((SmartWatchDevicesListActivity) getActivity()).forceReloadLeftList();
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
			return true;
		case 2:
			((SmartWatchDevicesListActivity) getActivity()).removeSw2Item(info.position);
			return true;
		default:
			return false;
		} 
	} // End of onContextItemSelected function

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mIHm = ((GalnoNoApplication)(getActivity().getApplicationContext())).getIhMain();

		// The adapter wraps mIHm.sw2lists itself, so the activity's add, remove and reload show up
		// after notifyDataChanged. Each row shows the item's toString().
		setListAdapter(new ArrayAdapter<Sw2List>(getActivity(), LayoutIds.simple_list_item_activated_3, android.R.id.text1, mIHm.sw2lists));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	
		// Clear first so the menu holds only the entries added below.
		menu.clearHeader();
		menu.clear();
		menu.setHeaderTitle(StringIds.sw2_listaction);

		// The last list cannot be renamed and the first list (index 0) cannot be deleted. For
		// three lists: row 0 offers rename only, row 1 offers both, and row 2 offers delete only.
		if (info.position != (mIHm.sw2lists.size() - 1)) {
			menu.add(0, 3, 0, getString(StringIds.menu_rename));
		}

		if (info.position != 0) {
			menu.add(0, 2, 0, getString(StringIds.menu_delete));
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	} // End of onCreateContextMenu function

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true marks the long click as handled.
		mCallbacks.onItemLongClick(position);
		return true;
	} // End of onItemLongClick function

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);

		mCallbacks.onItemSelected(position);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a real position is saved. onViewCreated restores it only when the key is present.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}

		// Needed for the rename/delete menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be given the 'activated' state when touched.
	 * @param activateOnItemClick activate on item click or not
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// Single choice mode lets setItemChecked show the activated row.
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}
}
