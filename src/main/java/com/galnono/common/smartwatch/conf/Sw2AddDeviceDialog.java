/*
 * Shows a non-cancelable dialog that lists every group of the shared IHMain model in an expandable
 * list, with each group's devices as its children. The adapter reads `mIHm.getGroups()` again on
 * every call, so group and child positions index straight into the current model lists. A device
 * row is drawn in normal style only when `WidgetManager` returns a smartwatch detail widget class
 * for it; otherwise it is grey italic, and `isChildSelectable` reports false. Clicking a child
 * turns the uid stored on the row back into a device, reports it through `ISw2AddDeviceListener`,
 * and dismisses the dialog.
 */
package com.galnono.common.smartwatch.conf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galnono.common.ResourceIds;
import com.galnono.common.IHUtils;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.groups.IHGroup;
import com.galnono.common.widgets.WidgetManager;

public class Sw2AddDeviceDialog extends AlertDialog {
	
	private static final String TAG = "Sw2AddDeviceDialog";
	
	public interface ISw2AddDeviceListener {
		
		/**
		 * Receives the unique id of the chosen device, called just before the dialog dismisses
		 * itself.
		 */
		public void onAddDevice(String uid);
		
	}
	
	private ISw2AddDeviceListener listener;
	private IHMain mIHm;

	public Sw2AddDeviceDialog(Context context, ISw2AddDeviceListener listener) {
		super(context);
		
		this.listener = listener;
		// The application context must be an GalnoNoApplication, otherwise this cast throws.
		mIHm = ((GalnoNoApplication) context.getApplicationContext()).getIhMain();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Init
		setCancelable(false);
		setTitle(getContext().getString(ResourceIds.StringIds.sw2_adddevice));
		setIcon(ResourceIds.DrawableRes.ic_add_circle_outline_black_48dp);
			
		// Cancel
		setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getResources().getString(ResourceIds.StringIds.menu_close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
			
		// Show devices list dialog
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with no parent because `setView` below hands it to the dialog,
        // which places it in its own content.
        View layout = inflater.inflate(ResourceIds.LayoutIds.dialog_sw2_deviceadd, null);
			
		// Set dialog padding
		final int padInDp = 10;
		int padInPx = (int) IHUtils.dpToPixels(padInDp, getContext());
		// Adds horizontal padding only, with zero top and bottom. `setView` must run before
		// `super.onCreate`, which builds the dialog content from it; without that order,
		// `findViewById` below would not find list_devices.
		setView(layout, padInPx, 0, padInPx, 0);
        
		super.onCreate(savedInstanceState);
		
		// Init lists
        ExpandableListView listView = (ExpandableListView) findViewById(ResourceIds.ViewIds.list_devices);
        ExpandListAdapter expAdapter = new ExpandListAdapter(getContext());
        listView.setAdapter(expAdapter);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The tag is the uid set in `getChildView`. Because the root of simple_list_item_1
				// is the text1 TextView itself, the tag set on that TextView is the tag of the
				// clicked row view `v`.
				IHUtils.logDebug(TAG, "Selected child device " + v.getTag().toString());
				
				IHDevice dev = mIHm.findDeviceFromUniqueID(v.getTag().toString());
				// If the uid no longer resolves to a device, the click is still consumed but the
				// dialog stays open and the listener is not called.
				if (dev != null) {
					listener.onAddDevice(dev.getUniqueId());
					dismiss();
				}
				return true;
			}
        });
	}
	
    /**
     * Backs the expandable list straight from the live group list. Group positions are indexes
     * into `getGroups()`, and child positions are indexes into that group's `getDevices(false)`
     * list.
     */
    public class ExpandListAdapter extends BaseExpandableListAdapter {

    	private Context context;
    	private IHMain mIHm;
    	
    	public ExpandListAdapter(Context ctx) {
    		this.context = ctx;
    		this.mIHm = ((GalnoNoApplication) context.getApplicationContext()).getIhMain();
    	}
    	
    	/**
    	 * False makes the list ask `isChildSelectable` for each child instead of treating every
    	 * row as enabled.
    	 */
    	@Override
    	public boolean areAllItemsEnabled() {
    		// Not all children are selectable
    	    return false;
    	}
    	
    	@Override
    	public Object getChild(int groupPosition, int childPosition) {
    		IHGroup g = mIHm.getGroups().get(groupPosition);
    		// `getChildrenCount` and `isChildSelectable` use this same `getDevices(false)` list,
    		// so a child position refers to the same device in all three methods.
    		return g.getDevices(false).get(childPosition);
    	}
    	
    	@Override
    	public long getChildId(int groupPosition, int childPosition) {
    	    return childPosition;
    	}
    	
    	@Override
    	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    		IHDevice dev = (IHDevice) getChild(groupPosition, childPosition);
    		
    		// A recycled row is reused as is; a new one is inflated only when the list passes
    		// none.
    		if (convertView == null) {
    			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	        convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
    	    }
    	      
    	    TextView txt = (TextView) convertView.findViewById(android.R.id.text1);
    	      
    	    // A null class means `WidgetManager` offers no smartwatch detail view for this device.
    	    // The same test decides selectability below.
    	    Class<?> cls = WidgetManager.getSmartWatchDetailWidget(dev);
    	      
    	    txt.setText(dev.getName());
    	      
    	    if (cls != null) {
    	    	txt.setTextColor(getContext().getResources().getColor(android.R.color.primary_text_dark));
    	   		txt.setTypeface(null, Typeface.NORMAL);
    	    } else {
    	    	txt.setTextColor(getContext().getResources().getColor(android.R.color.darker_gray));
    	   		txt.setTypeface(null, Typeface.ITALIC);
    	    }
    	    
    	    // Draws the device's default icon to the left of its name.
    	    txt.setCompoundDrawablesWithIntrinsicBounds(dev.getDefaultDeviceIcon(), 0, 0, 0);
    	    
    	    // Stored on the row so `onChildClick` can find the device again without depending on
    	    // positions.
    	    txt.setTag(dev.getUniqueId());
    	      
    	    return convertView;
    	}
    	
    	@Override
    	public int getChildrenCount(int groupPosition) {
    	    return mIHm.getGroups().get(groupPosition).getDevices(false).size();
    	}
    	
    	@Override
    	public Object getGroup(int groupPosition) {
    	    return mIHm.getGroups().get(groupPosition);
    	}
    	
    	@Override
    	public int getGroupCount() {
    	    return mIHm.getGroups().size();
    	}
    	
    	@Override
    	public long getGroupId(int groupPosition) {
    	    return groupPosition;
    	}
    	
    	@Override
    	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    		IHGroup grp = (IHGroup) getGroup(groupPosition);
    	      
    	    if (convertView == null) {
    	    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	        convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_2, null);
    	    }
    	      
    	    TextView txt = (TextView) convertView.findViewById(android.R.id.text1);
    	    // For example, a group named Kitchen holding 3 devices is shown as "Kitchen (3
    	    // devices)".
    	    txt.setText(grp.getName() + " (" + getChildrenCount(groupPosition) + " devices)");
    	      
    	    return convertView;
    	}
    	
    	@Override
    	public boolean hasStableIds() {
    	    return true;
    	}
    	
    	@Override
    	public boolean isChildSelectable(int groupPosition, int childPosition) {
    		// Filter devices: only those supported
    		IHGroup g = mIHm.getGroups().get(groupPosition);
    		IHDevice dev = g.getDevices(false).get(childPosition);
    		Class<?> cls = WidgetManager.getSmartWatchDetailWidget(dev);
    		// Only devices that have a detail widget can be picked; the others appear greyed out
    		// in `getChildView`.
    		return (cls != null);
    	}
    	
    }
}
