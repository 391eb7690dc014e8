/*
 * Shows a dialog for one widget's device that lets the user pick a built-in icon set from an
 * animated grid, invert its icons, reset to defaults, or open a gallery picker for a custom image.
 * The constructor records the device's unique id in the static subjectId and sorts the keys of
 * IHMain.defaultListIcons, so grid position i always means iconKeys.get(i) in both the adapter and
 * the click handler. Choices are stored in the default SharedPreferences under subjectId +
 * "_CUSTICON" and subjectId + "_INVERTICON". In onCreate, buttons and the content view are set
 * before super.onCreate, and the grid and checkbox are looked up only after it.
 */
package com.galnono.common.conf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnono.common.DetailedHAActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.IHViewFlipper;
import com.galnono.common.common.PopupDialog;
import com.galnono.common.widgets.IHWidget;

import java.util.ArrayList;
import java.util.Collections;

public class IconChooserDialog extends PopupDialog {
	private static final String TAG = "IH_IconChooserDialog";
	private IHWidget widget = null;
	private ArrayList<Integer> iconKeys;
	/**
	 * Static, so each new dialog overwrites it, and every listener reads it when clicked, not when
	 * created.
	 */
	public static String subjectId;
	/**
	 * Used as a button id; -2 is the value of DialogInterface.BUTTON_NEGATIVE, so the gallery
	 * button takes the negative-button slot.
	 */
	public static final int CUSTOM_PERSO_ICON = -2;

	public IconChooserDialog(DetailedHAActivity context, IHWidget widget) {
		super(context);
		this.widget = widget;
		subjectId = widget.getDevice().getUniqueId();
		
		iconKeys = new ArrayList<Integer>(IHMain.defaultListIcons.keySet());
		// Sorting gives a stable grid order, e.g. keys {5, 1, 3} show as 1, 3, 5, so position 1
		// maps to key 3.
		Collections.sort(iconKeys);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setIcon(R.drawable.ic_image_black_48dp);
		this.setCancelable(false);
		this.setTitle(R.string.menu_chooseicon);
		
		this.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(R.string.close), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		// The picked image comes back to the activity's onActivityResult under request code 1761,
		// which must match whatever handles it there.
		this.setButton(CUSTOM_PERSO_ICON, activity.getResources().getString(R.string.button_pickgallery), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent i = new Intent(activity, CustomIconSelectorActivity.class);
					i.putExtra("deviceId", widget.getDevice().getUniqueId());
					activity.startActivityForResult(i, 1761);
				}
				catch (android.content.ActivityNotFoundException e) {
					IHUtils.logError(TAG, "Problem starting CustomIcon", e);
					Toast.makeText(activity, R.string.msg_noimagepicker,
							Toast.LENGTH_LONG).show();
				}
				// Runs after both a successful launch and a missing picker.
				dialog.dismiss();
			}});
		
		this.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getResources().getString(R.string.menu_reset), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(activity).edit();
				// Reset removes both the chosen set and the invert flag, refreshes the pager so
				// pages redraw, then deletes any stored custom icon files for this device.
				prefs.remove(subjectId + "_CUSTICON");
				prefs.remove(subjectId + "_INVERTICON");
				prefs.commit();
				((DetailedHAActivity) activity).pagerAdapter.notifyDataSetChanged();
				IHUtils.deleteIconFiles(activity, subjectId);
				dialog.dismiss();
			}});
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_iconchooser, null);
		int padding = (int) IHUtils.dpToPixels(10f, getContext());
		// Bottom padding is 0 while the other three sides get 10 dp converted to pixels.
		this.setView(view, padding, padding, padding, 0);
		
		super.onCreate(savedInstanceState);
		
		// These lookups only find the inflated layout after super.onCreate has installed it.
		GridView gridview = (GridView) findViewById(R.id.gridview);
	    gridview.setAdapter(new IconChooserAdapter(activity));
	    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				widget.changeIcons(iconKeys.get(position));
				// Custom image files are deleted so the chosen built-in set takes precedence.
				IHUtils.deleteIconFiles(activity, subjectId);
				SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(activity).edit();
				prefs.putInt(subjectId + "_CUSTICON", iconKeys.get(position));
				prefs.commit();
				dismiss();
				}});
	    
	    boolean inverted = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(subjectId + "_INVERTICON", false);
	    CheckBox checkbox = (CheckBox) findViewById(R.id.checkbox_inverticons);
	    // The saved state is applied before the listener is attached, so this initial setChecked
	    // does not save or dismiss.
	    checkbox.setChecked(inverted);
	    checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(activity).edit();
				prefs.putBoolean(subjectId + "_INVERTICON", isChecked);
				prefs.commit();
				widget.updateWidget();
				dismiss();
			}});
	}
	

	/**
	 * Grid adapter whose count comes from the map's key set, matching iconKeys as long as the map
	 * is unchanged after construction.
	 */
	public class IconChooserAdapter extends BaseAdapter {
	    private Context mContext;


	    public IconChooserAdapter(Context c) {
	        mContext = c;
	    }

	    public int getCount() {
	        return IHMain.defaultListIcons.keySet().size();
	    }

	    /**
	     * Rows carry no item or id; clicks use the position to index iconKeys instead.
	     */
	    public Object getItem(int position) {
	        return null;
	    }

	    public long getItemId(int position) {
	        return 0;
	    }

	    // create a flipper cycling through the icon variants for each item
	    public View getView(int position, View convertView, ViewGroup parent) {
	        IHViewFlipper display;
	        // Recycled flippers keep their size, padding and interval, so only the children are
	        // rebuilt below.
	        if (convertView == null) {  // if it's not recycled, initialize some attributes
	        	display = new IHViewFlipper(mContext);
	        	int blabla = (int) mContext.getResources().getDimension(R.dimen.griditem_width);
	        	int blabla2 = (int) mContext.getResources().getDimension(R.dimen.griditem_height);
	        	display.setLayoutParams(new GridView.LayoutParams(blabla, blabla2));
	            display.setPadding(8, 8, 8, 8);
	            display.setFlipInterval(1000);
	        } else {
	        	display = (IHViewFlipper) convertView;
	        }
	        display.removeAllViews();
	        // Each cell shows three variants (indices 0, 1, 2) of the set, switching every 1000
	        // ms.
	        for (int j = 0; j < 3; j++)
	        {
	        	ImageView iView = new ImageView(mContext);
	        	iView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        	iView.setImageResource(IHMain.listIcon(iconKeys.get(position), j));
	        	display.addView(iView);
	        }
	        
	        display.startFlipping();
	        return display;
	    }

	}

}
